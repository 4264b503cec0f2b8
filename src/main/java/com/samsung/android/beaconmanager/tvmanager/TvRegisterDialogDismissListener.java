/*
 * Logs the dismissal and then finishes the owning TvRegisterDialog, so closing the dialog by any
 * route also ends it.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.content.DialogInterface;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Runs on every dismissal, whatever caused it, and finishes the dialog.
 */
final class TvRegisterDialogDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Set once by the constructor and read only when the dialog is dismissed.
     */
    final TvRegisterDialog registerDialog;

    TvRegisterDialogDismissListener(TvRegisterDialog dialog) {
        registerDialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BeaconLog.logErrorMessage("TvRegisterDialog", "onDismiss", "dialog dismissed");
        registerDialog.finish();
    }
}
