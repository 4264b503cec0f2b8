package com.samsung.android.beaconmanager.tvmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * The easy-setup notification's actions: OK clears the notification and opens the setup screen
 * with the extras it carries; Cancel only clears the notification.
 */
public final class TvOobNotificationReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BeaconLog.logDebug("TvOobSetup", "onReceive", action);
        if ("com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_OK".equals(action)) {
            TvOobSetup.ClearEzConNotification(context);
            TvOobSetup.StartEzConActivity(context, intent);
        } else if ("com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_CANCEL".equals(action)) {
            TvOobSetup.ClearEzConNotification(context);
        }
    }
}
