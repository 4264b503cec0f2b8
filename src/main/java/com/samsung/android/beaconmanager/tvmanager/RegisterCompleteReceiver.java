/*
 * Listens for the local registration-complete broadcast and closes its TvRegisterDialog when the
 * broadcast's BLE MAC matches the TV the dialog was opened for.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class RegisterCompleteReceiver extends BroadcastReceiver {
    final TvRegisterDialog dialog;

    RegisterCompleteReceiver(TvRegisterDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onReceive(Context context, Intent i) {
        // This is the action RegistrationStatusListener sends through LocalBroadcastManager after
        // a successful end of registration; any other action is ignored.
        if ("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE".equals(i.getAction())) {
            String bleMac = i.getStringExtra("BLE_MAC");
            BeaconLog.logInfo("TvRegisterDialog", "onCreate", "mLocalReceiver - registered ble mac  " + bleMac);
            // Close the dialog once the TV it shows has been registered
            if (this.dialog.tv.getBleMac().equals(bleMac)) {
                // equals is called on the dialog's MAC, so a broadcast without a BLE_MAC extra
                // never matches.
                this.dialog.finish();
            }
        }
    }
}
