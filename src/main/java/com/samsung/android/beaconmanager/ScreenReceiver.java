/*
 * Relays screen on and off broadcasts, registered in BeaconManager.loadReceivers, to the TV
 * manager, the app control manager and the scanner helper, in that order. Each target is
 * null-checked because terminate nulls them, and any other action is ignored.
 */
package com.samsung.android.beaconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class ScreenReceiver extends BroadcastReceiver {
    final BeaconManager beaconManager;

    ScreenReceiver(BeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("android.intent.action.SCREEN_ON".equals(intent.getAction()) || "android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
            BeaconLog.logDebug("BeaconManager", "mScreenObserver", "action:" + intent.getAction());
            // Reads the manager's fields at delivery time, so each broadcast reaches whichever
            // targets exist at that moment.
            if (beaconManager.mTvControlManager != null) {
                beaconManager.mTvControlManager.onIntentReceived(intent);
            }
            if (beaconManager.mQuickConnectManager != null) {
                beaconManager.mQuickConnectManager.onIntentReceived(intent);
            }
            if (beaconManager.mBleScanner != null) {
                beaconManager.mBleScanner.handleBroadcast(intent);
            }
        }
    }
}
