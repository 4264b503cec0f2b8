/*
 * Receives the setup result of every TvRegisterAction created by TvRegisterControl and turns it
 * into user-visible steps. At the end of a successful exchange it broadcasts completion and shows
 * either a text dialog or the remote controller. On disconnect it drops the action from the
 * registering map, clears the notification once the map is empty, and then stores the TV or shows
 * the failure dialog.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.library.beaconmanager.Tv;

final class RegistrationStatusListener implements TvSetupCallback {
    final TvRegisterControl control;

    RegistrationStatusListener(TvRegisterControl tvRegisterControl) {
        this.control = tvRegisterControl;
    }

    @Override
    public final void onSetupResult(int status, int reason, Tv tv, boolean isDualSupported) {
        BeaconLog.logDebugConditional("TvRegisterControl", "onRegistrationStatusChanged", status + "/" + reason + "/" + tv);
        // Results without a TV are ignored entirely.
        if (tv != null) {
            switch (status) {
                case TvRegisterAction.STATE_REGISTRATION_END:
                    // Only a zero reason on a device that is not dual-supported leads to the
                    // completion steps; every other end result does nothing here.
                    if (reason == 0 && !isDualSupported) {
                        Intent intent = new Intent("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE");
                        intent.putExtra("BLE_MAC", tv.getBleMac());
                        // RegisterCompleteReceiver picks this up and closes the matching register
                        // dialog.
                        LocalBroadcastManager.getInstance(this.control.context).sendBroadcast(intent);
                        if (!FeatureUtil.hasIrEmitter(this.control.context)) {
                            // Without an IR emitter, a plain message dialog is shown instead of
                            // the remote controller, and the method returns.
                            AlertDialog textOnlyDialog = new AlertDialog.Builder(this.control.context.getApplicationContext(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setMessage(this.control.context.getString(R.string.dialog_register_tv_not_support_ir_message)).setPositiveButton(R.string.ok, null).create();
                            // The dialog is built on the application context, not an activity, so
                            // it needs the system-alert window type to be shown.
                            textOnlyDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            textOnlyDialog.show();
                            return;
                        }
                        // isDualSupported is always false here because of the check above, so
                        // showRemoteController adds its hide extra.
                        this.control.showRemoteController(isDualSupported);
                        return;
                    }
                    return;
                // Disconnect result: the entry is looked up by BT MAC, the same key doRegisterTv
                // uses when it stores the action.
                case TvRegisterAction.RESULT_CONNECT_FAIL_CODE:
                    if (this.control.registeringTvs.containsKey(tv.getBtMac())) {
                        this.control.registeringTvs.get(tv.getBtMac()).terminate();
                        this.control.registeringTvs.remove(tv.getBtMac());
                    } else {
                        BeaconLog.logErrorMessage("TvRegisterControl", "onRegistrationStatusChanged", "Something wrong");
                    }
                    // Only when no registration is left is the shared notification cancelled and,
                    // for a non-dual TV, the remote controller closed.
                    if (this.control.registeringTvs.size() == 0) {
                        this.control.cancelRegisterNotification();
                        if (!isDualSupported) {
                            this.control.removeRemoteController(true);
                        }
                    }
                    // Reason 0 stores the TV as registered; any other reason pauses this thread
                    // for 500 ms and then opens TvRegisterFailDialog with that reason.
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
