/*
 * Key listener for the setup dialog that treats the back key as a rejection. It logs, sends a
 * rejection survey entry for TV or speaker devices, and finishes the activity. Unlike
 * SetupRejectListener, it sends no CANCEL result.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;

final class SetupKeyListener implements DialogInterface.OnKeyListener {
    final EzConActivity activity;

    SetupKeyListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            BeaconLog.logInfo("EzConActivity", "showDialogLayout", "finish: User selects the back key");
            if(this.activity.deviceType == EzConActivity.TYPE_TV) {
                BeaconUtil.sendUsageSurveyLog(this.activity.context, "TVSU", "TV OOBE Setup rejected");
            } else if(this.activity.deviceType == EzConActivity.TYPE_SPEAKER) {
                BeaconUtil.sendUsageSurveyLog(this.activity.context, "SPKR", "Setup Rejected");
            }

            this.activity.finish();
        }

        // Every key, back or not, is reported as consumed, so the dialog does no default handling
        // of any key.
        return true;
    }
}
