package com.samsung.android.beaconmanager.tvmanager;

import android.content.DialogInterface;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Runs on every dismissal, whatever caused it, so the TV register is always told before the dialog
 * finishes.
 */
final class TvRegisterDialogDismissListener implements DialogInterface.OnDismissListener {
    final TvRegisterDialog registerDialog;

    TvRegisterDialogDismissListener(TvRegisterDialog dialog) {
        registerDialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BeaconLog.logErrorMessage("TvRegisterDialog", "onDismiss", "dialog dismissed");
        BeaconManager.getInstance(registerDialog.context).getTvManager().getTvRegister().onRegisterDialogDismissed();
        registerDialog.finish();
    }
}
