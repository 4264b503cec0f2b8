package com.samsung.android.beaconmanager.tvmanager;

import android.content.DialogInterface;

/**
 * Every button, back and a tap outside close the fail dialog the same way; which is ignored.
 */
final class TvRegisterFailClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    final TvRegisterFailDialog failDialog;

    TvRegisterFailClickListener(TvRegisterFailDialog dialog) {
        failDialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        failDialog.finish();
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        failDialog.finish();
    }
}
