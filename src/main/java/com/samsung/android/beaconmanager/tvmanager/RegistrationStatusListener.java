package com.samsung.android.beaconmanager.tvmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.library.beaconmanager.Tv;

/**
 * Receives TvRegisterAction results. A null tv is ignored, and only statuses 12 and 14 are acted
 * on.
 */
final class RegistrationStatusListener implements TvSetupCallback {
    final TvRegisterControl control;

    RegistrationStatusListener(TvRegisterControl tvRegisterControl) {
        this.control = tvRegisterControl;
    }

    @Override
    public final void onSetupResult(int status, int reason, Tv tv, boolean isDualSupported) {
        BeaconLog.logDebugConditional("TvRegisterControl", "onRegistrationStatusChanged", new StringBuilder(String.valueOf(status)).append("/").append(reason).append("/").append(tv).toString());
        if (tv != null) {
            switch (status) {
                case 12:
                    // Only a zero reason without dual support continues. The local broadcast lets
                    // an open TvRegisterDialog for this BLE MAC close itself.
                    if (reason == 0 && !isDualSupported) {
                        Intent intent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE");
                        intent.putExtra("BLE_MAC", tv.getBleMac());
                        LocalBroadcastManager.getInstance(this.control.context).sendBroadcast(intent);
                        // Without an IR emitter, a text dialog is shown instead of the remote
                        // controller.
                        if (!FeatureUtil.hasIrEmitter2(this.control.context)) {
                            AlertDialog createonlytextdialog = new AlertDialog.Builder(this.control.context.getApplicationContext(), 5).setMessage(this.control.context.getString(R.string.dialog_register_tv_not_support_ir_message)).setPositiveButton(R.string.ok, null).create();
                            createonlytextdialog.getWindow().setType(2003);
                            createonlytextdialog.show();
                            return;
                        }
                        this.control.showRemoteController(isDualSupported);
                        return;
                    }
                    return;
                case 14:
                    // Stops and forgets the finished action. An unknown BT MAC is only logged.
                    if (this.control.registeringTvs.containsKey(tv.getBtMac())) {
                        ((TvRegisterAction) this.control.registeringTvs.get(tv.getBtMac())).terminate();
                        this.control.registeringTvs.remove(tv.getBtMac());
                    } else {
                        BeaconLog.logErrorMessage("TvRegisterControl", "onRegistrationStatusChanged", "Something wrong");
                    }
                    // The notification is cancelled only when the last tracked action has
                    // finished.
                    if (this.control.registeringTvs.size() == 0) {
                        this.control.cancelRegisterNotification();
                        if (!isDualSupported) {
                            this.control.removeRemoteController(true);
                        }
                    }
                    // Reason 0 stores the TV. Any other reason waits 500 ms on the calling thread,
                    // then shows the fail dialog with that reason.
                    if (reason == 0) {
                        this.control.addRegisteredTv(tv);
                    } else {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            BeaconLog.logErrorMessage("TvRegisterControl", "onRegistrationStatusChanged", "Exception:" + e);
                        }
                        this.control.showRegisterFailDialog(tv, reason);
                    }
                    BeaconLog.logInfo("TvRegisterControl", "onRegistrationStatusChanged", "size: " + this.control.registeringTvs.size() + "/" + this.control.registeredTvs.size());
                    return;
                default:
                    return;
            }
        }
    }
}
