package com.samsung.android.beaconmanager.easyconnect.ui;

import android.content.DialogInterface;

import com.samsung.android.beaconmanager.util.BeaconUtil;

final class SetupAcceptListener implements DialogInterface.OnClickListener {
    final EzConActivity activity;

    SetupAcceptListener(EzConActivity activity) {
        this.activity = activity;
    }

    /**
     * Connecting starts before any survey logging; device types other than TV and speaker only
     * connect.
     */
    public final void onClick(DialogInterface dialog, int whichButton) {
        activity.startConnect();
        if(activity.deviceType == EzConActivity.TYPE_TV) {
            BeaconUtil.sendUsageSurveyLog(activity.context, "TVSU", "TV OOBE Setup accepted");
        } else if(activity.deviceType == EzConActivity.TYPE_SPEAKER) {
            // A speaker also calls checkSpeakerAppInstalled before its log entry.
            this.activity.checkSpeakerAppInstalled();
            BeaconUtil.sendUsageSurveyLog(activity.context, "SPKR", "Setup Accepted");
        }
    }
}
