/*
 * Handler that passes each message to EzConActivity.handleSpeakerDownloadMessage, holding the
 * activity only weakly so a queued message does not keep it alive.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ActivityHandler extends Handler {
    private final WeakReference<EzConActivity> activityRef;

    public ActivityHandler(EzConActivity activity) {
        activityRef = new WeakReference<EzConActivity>(activity);
    }

    public final void handleMessage(Message message) {
        EzConActivity activity = this.activityRef.get();
        // Once the activity has been collected, the message is dropped.
        if(activity != null) {
            activity.handleSpeakerDownloadMessage(message);
        }

    }
}
