package com.samsung.android.beaconmanager.easyconnect.ui;

/**
 * Wraps a call to EzConActivity.sendTvInfoRequest as a Runnable for deferred posting.
 */
final class PendingTaskRunnable implements Runnable {
    final EzConActivity activity;

    PendingTaskRunnable(EzConActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        this.activity.sendTvInfoRequest();
    }
}
