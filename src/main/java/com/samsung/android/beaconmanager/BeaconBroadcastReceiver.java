/*
 * Starts BeaconService in response to broadcasts. A create action or a quick-connect settings
 * change starts it when background scanning is allowed. An airplane-mode action first refreshes
 * the stored airplane-mode status and then applies the same check.
 */
package com.samsung.android.beaconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.BeaconUtil;

public class BeaconBroadcastReceiver extends BroadcastReceiver
{
  private static String TAG = "BeaconBroadcastReceiver";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    BeaconLog.logDebug(TAG, "onReceive", action);
    // Both action checks are negated, so this first branch takes every action except those two.
    // Inside it only the airplane-mode action does anything, and any other action is ignored.
    if (!"com.samsung.android.beaconmanager.create".equals(action)
        && !"com.samsung.android.settings.QUICK_CONNECT_SETTINGS_CHANGED".equals(action))
    {
      if (action.equals("android.intent.action.AIRPLANE_MODE"))
      {
        BeaconLog.logDebug(TAG, "mBroadcastReceiver", "AIRPLANE_MODE_CHANGED");
        BeaconUtil.updateAirplaneModeStatus(context);
        if (BeaconUtil.isBackgroundScanAllowed(context))
        {
          context.startService(new Intent(context, BeaconService.class));
          BeaconLog.logDebug(TAG, "onReceive", "beaconmanager start");
        }
      }
    }
    else if (BeaconUtil.isBackgroundScanAllowed(context))
    {
      context.startService(new Intent(context, BeaconService.class));
      BeaconLog.logDebug(TAG, "onReceive", "beaconmanager start");
    }
  }
}
