/*
 * Rechecks the discovery option of both managers, app control first, when the settings-changed or
 * airplane-mode broadcast arrives; other actions are ignored. It calls the managers without null
 * checks, so it relies on terminate unregistering it before they are nulled.
 */
package com.samsung.android.beaconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;

final class SettingsReceiver extends BroadcastReceiver {
    final BeaconManager beaconManager;

    SettingsReceiver(BeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.samsung.android.settings.QUICK_CONNECT_SETTINGS_CHANGED")) {
            BeaconLog.logInfo("BeaconManager", "QUICK_CONNECT_SETTINGS_CHANGED", "receive");
            this.beaconManager.mQuickConnectManager.checkDiscoveryOption();
            this.beaconManager.mTvControlManager.checkDiscoveryOption();
        } else if (intent.getAction().equals("android.intent.action.AIRPLANE_MODE")) {
            BeaconLog.logInfo("BeaconManager", "ACTION_AIRPLANE_MODE_CHANGED", "");
            // The airplane status is refreshed first, so it is current by the time the two
            // rechecks run.
            BeaconUtil.updateAirplaneModeStatus(this.beaconManager.mContext);
            this.beaconManager.mQuickConnectManager.checkDiscoveryOption();
            this.beaconManager.mTvControlManager.checkDiscoveryOption();
        }
    }
}
