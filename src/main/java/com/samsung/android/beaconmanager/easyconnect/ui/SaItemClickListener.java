/*
 * Click listener that inverts the activity's saCheckBox, so a click on the view toggles the box
 * and fires any change listener on it.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.view.View;

final class SaItemClickListener implements View.OnClickListener {
    final EzConActivity activity;

    SaItemClickListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onClick(View view) {
        this.activity.saCheckBox.setChecked(!this.activity.saCheckBox.isChecked());
    }
}
