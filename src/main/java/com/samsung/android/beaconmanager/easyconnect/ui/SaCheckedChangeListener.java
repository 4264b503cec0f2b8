package com.samsung.android.beaconmanager.easyconnect.ui;

import android.widget.CompoundButton;

/**
 * Forwards each account checkbox change, with its new state, to EzConActivity.onSaAuthResult.
 */
final class SaCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final EzConActivity activity;

    SaCheckedChangeListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        activity.onSaAuthResult(isChecked);
    }
}
