package com.samsung.android.beaconmanager.easyconnect.message;

final class ServerErrorNotifier implements Runnable {
  final EkeChannel owner;
  private final String message;

  ServerErrorNotifier(EkeChannel es, String s) {
    owner = es;
    message = s;
  }

  @Override
  public final void run() {
    if (owner.callback != null) {
      owner.callback.onError(message);
    }
  }
}
