/*
 * Runnable for onServerError that passes its message to the channel callback's onError, if a
 * callback is set when it runs.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

final class ServerErrorNotifier implements Runnable {
  final EkeChannel owner;
  private final String message;

  ServerErrorNotifier(EkeChannel channel, String message) {
    owner = channel;
    this.message = message;
  }

  @Override
  public final void run() {
    if (owner.callback != null) {
      owner.callback.onError(message);
    }
  }
}
