package com.samsung.android.beaconmanager.easyconnect.ui;

import android.widget.CompoundButton;

/**
 * Forwards each Wi-Fi checkbox change, with its new state, to EzConActivity.openWifiPicker.
 */
final class WifiCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    final EzConActivity activity;

    WifiCheckedChangeListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        this.activity.openWifiPicker(isChecked);
    }
}
