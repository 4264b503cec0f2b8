/*
 * Handles the dialog's confirm button by passing the dialog TV's BLE MAC, BT MAC and model name to
 * the TV control manager of the BeaconManager singleton.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.content.DialogInterface;

import com.samsung.android.beaconmanager.BeaconManager;

/**
 * Confirm handler. It requests registration with both flags false, then finishes the dialog.
 */
final class RegisterDialogClickListener implements DialogInterface.OnClickListener {
    final TvRegisterDialog dialog;

    RegisterDialogClickListener(TvRegisterDialog tvRegisterDialog) {
        this.dialog = tvRegisterDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The manager is looked up through the dialog's context on each click rather than held in
        // a field.
        BeaconManager.getInstance(this.dialog.context).getTvControlManager().registerTv(this.dialog.tv.getBleMac(), this.dialog.tv.getBtMac(), this.dialog.tv.getModelName(), false, false);
        // The dialog closes as soon as registerTv returns, without waiting for any result.
        this.dialog.finish();
    }
}
