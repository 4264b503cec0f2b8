/*
 * Runs BeaconManager's queued work on the looper it is given. Message 1 is the stop check, and
 * message 2 loads the broadcast receivers and then sets the scan mode; other codes are ignored.
 * One looper runs these messages one at a time in order of due time, so a stop check never runs
 * alongside message 2's work.
 */
package com.samsung.android.beaconmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class WorkHandler extends Handler {
    final BeaconManager beaconManager;

    public WorkHandler(BeaconManager beaconManager, Looper looper) {
        super(looper);
        this.beaconManager = beaconManager;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                if (this.beaconManager.canFinishService()) {
                    BeaconLog.logVerbose("BeaconManager", "kill service", "terminate...");
                    // Refreshes and then clears the listener, so a passing check ends the service
                    // at most once.
                    if (this.beaconManager.mRefreshable != null) {
                        this.beaconManager.mRefreshable.refresh();
                        this.beaconManager.mRefreshable = null;
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Receivers are registered before the scan mode is set, so screen and settings
                // broadcasts are handled once scanning may start.
                this.beaconManager.loadReceivers();
                this.beaconManager.updateBeaconScanMode();
                return;
            default:
        }
    }
}
