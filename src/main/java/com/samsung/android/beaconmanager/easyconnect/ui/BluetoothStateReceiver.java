/*
 * Receiver that drives EzConActivity from two kinds of broadcast: an adapter state change that
 * reaches STATE_ON starts connecting, and either of the two settings scan-cancel actions reports
 * CANCEL through sendResultToTvControlMgr and then finishes the activity.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class BluetoothStateReceiver extends BroadcastReceiver {
    final EzConActivity activity;

    BluetoothStateReceiver(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The state is read before the action is checked, and Integer.MIN_VALUE marks an absent
        // extra that never equals STATE_ON.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Connecting starts only once the adapter is fully on, not while turning on.
            if(state == BluetoothAdapter.STATE_ON) {
                BeaconLog.logDebug("EzConActivity", "BluetoothAdapter.STATE_ON ", "");
                this.activity.startConnect();
            }
        } else if("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action) || "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)) {
            // CANCEL is sent with false before the activity finishes.
            this.activity.sendResultToTvControlMgr(OperationType.CANCEL, false);
            BeaconLog.logInfo("EzConActivity", "RegisterReceiver", "finish: China user does not want to turn on the BT");
            this.activity.finish();
        }

    }
}
