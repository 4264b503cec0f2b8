package com.samsung.android.beaconmanager.easyconnect.ui;

/**
 * Wraps a call to EzConActivity.access$1800 as a Runnable for deferred posting.
 */
final class PendingTaskRunnable implements Runnable {
    final EzConActivity activity;

    PendingTaskRunnable(EzConActivity activity) {
        this.activity = activity;
    }

    public final void run() {
        EzConActivity.access$1800(this.activity);
    }
}
