/*
 * Receiver that finishes the activity when a TV_STOP_OOB broadcast carries the same Bluetooth MAC
 * as the activity's btMac, unless transferState is 1.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class TvStopReceiver extends BroadcastReceiver {
    final EzConActivity activity;

    TvStopReceiver(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB".equals(action)) {
            String btMac = intent.getStringExtra("BT_MAC");
            // The comparison ignores case, so AA:BB and aa:bb match. A missing BT_MAC extra is
            // null and never matches.
            if(activity.btMac.equalsIgnoreCase(btMac)) {
                // While transferState is 1, the broadcast is ignored and the activity stays open.
                if(this.activity.transferState != 1) {
                    BeaconLog.logInfo("EzConActivity", "RegisterReceiver", "finish: from TV");
                    this.activity.finish();
                }
            }
        }

    }
}
