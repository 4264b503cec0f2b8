/*
 * Click listener that inverts the activity's wifiCheckBox, so a click on the view toggles the box
 * and fires any change listener on it.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.view.View;

final class WifiItemClickListener implements View.OnClickListener {
    final EzConActivity activity;

    WifiItemClickListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        activity.wifiCheckBox.setChecked(!this.activity.wifiCheckBox.isChecked());
    }
}
