package com.samsung.android.beaconmanager.tvmanager;

import android.content.DialogInterface;

/**
 * Every button closes the fail dialog the same way; which is ignored.
 */
final class TvRegisterFailClickListener implements DialogInterface.OnClickListener {
    final TvRegisterFailDialog failDialog;

    TvRegisterFailClickListener(TvRegisterFailDialog dialog) {
        failDialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        failDialog.finish();
    }
}
