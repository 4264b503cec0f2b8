package com.samsung.android.beaconmanager.tvmanager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Waits for the Bluetooth that a registration turned on: once it is on, the exchange starts. A
 * user who refuses Bluetooth (China consent) ends the registration as failed.
 */
final class TvRegisterReceiver extends BroadcastReceiver {
    final TvRegisterAction action;

    TvRegisterReceiver(TvRegisterAction action) {
        this.action = action;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String name = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(name)) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON) {
                BeaconLog.logDebug("TvRegisterAction", "onReceive", "BluetoothAdapter.STATE_ON");
                this.action.sendStartMessage();
            }
        } else if ("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(name)
                || "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(name)) {
            BeaconLog.logInfo("TvRegisterAction", "onReceive", "user does not want to turn on the BT");
            this.action.unregisterReceiver();
            this.action.notifyCallback(TvRegisterAction.RESULT_CONNECT_FAIL_CODE);
        }
    }
}
