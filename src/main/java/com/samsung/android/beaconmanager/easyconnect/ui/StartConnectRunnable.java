/*
 * Runnable whose run calls EzConActivity.startConnect, so starting a connection can be scheduled
 * as a task.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

final class StartConnectRunnable implements Runnable {
    final EzConActivity activity;

    StartConnectRunnable(EzConActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.startConnect();
    }
}
