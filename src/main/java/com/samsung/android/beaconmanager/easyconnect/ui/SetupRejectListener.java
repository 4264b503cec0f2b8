/*
 * Dialog click listener that rejects setup. It reports CANCEL through sendResultToTvControlMgr,
 * sends a rejection survey entry for TV or speaker devices, then finishes the activity.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.content.DialogInterface;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;

final class SetupRejectListener implements DialogInterface.OnClickListener {
    final EzConActivity activity;

    SetupRejectListener(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int whichButton) {
        // CANCEL goes out first for every device type, before any survey entry and before finish.
        this.activity.sendResultToTvControlMgr(OperationType.CANCEL, false);
        if(this.activity.deviceType == EzConActivity.TYPE_TV) {
            BeaconUtil.sendUsageSurveyLog(this.activity.context, "TVSU", "TV OOBE Setup rejected");
        } else if(this.activity.deviceType == EzConActivity.TYPE_SPEAKER) {
            BeaconUtil.sendUsageSurveyLog(this.activity.context, "SPKR", "Setup Rejected");
        }

        BeaconLog.logInfo("EzConActivity", "showDialogLayout", "finish: User selects the cancel");
        this.activity.finish();
    }
}
