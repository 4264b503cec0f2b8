/*
 * Runnable that EkeChannel posts after a client ack parses; it calls onReady if a callback is set.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

final class ReadyNotifier implements Runnable {
  final EkeChannel owner;

  ReadyNotifier(EkeChannel channel) {
    owner = channel;
  }

  @Override
  public final void run() {
    if (owner.callback != null) {
      owner.callback.onReady();
    }
  }
}
