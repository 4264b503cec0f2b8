/*
 * Receiver that refreshes the activity's Wi-Fi checkbox and summary text after a network state
 * change broadcast, unless skipWifiSetup is set. The refresh is posted 300 ms later on
 * wifiSummaryText, so it runs on that view's UI thread. It reads the current state from wifiHelper
 * at that moment, not from the intent.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.FeatureUtil;

final class WifiStateReceiver extends BroadcastReceiver {
    final EzConActivity activity;

    WifiStateReceiver(EzConActivity activity) {
        this.activity = activity;
    }

    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(!activity.skipWifiSetup) {
            if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                // Refresh the Wi-Fi row once the state change has settled
                this.activity.wifiSummaryText.postDelayed(new Runnable() {
                    public final void run() {
                        try {
                            // The box is checked only when Wi-Fi is both enabled and connected.
                            // The summary is made visible and set to the current SSID only when
                            // the helper returns one.
                            if (activity.wifiHelper.isEnabled() && activity.wifiHelper.isConnectedToWifi()) {
                                activity.wifiCheckBox.setChecked(true);
                                if (activity.wifiHelper.getCurrentSsid() != null) {
                                    activity.wifiSummaryText.setVisibility(View.VISIBLE);
                                    activity.wifiSummaryText.setText(activity.wifiHelper.getCurrentSsid());
                                }
                            } else {
                                // Otherwise the box is cleared and the summary gets a
                                // region-specific prompt, while its visibility is left unchanged.
                                activity.wifiCheckBox.setChecked(false);
                                if (FeatureUtil.isChinaModel()) {
                                    activity.wifiSummaryText.setText(R.string.select_profile_chn);
                                } else {
                                    activity.wifiSummaryText.setText(R.string.select_profile);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while reading Wi-Fi state or updating the views is
                            // printed, and the rest of that refresh is skipped.
                            e.printStackTrace();
                        }

                    }
                }, 300L);
            }
        }
    }
}
