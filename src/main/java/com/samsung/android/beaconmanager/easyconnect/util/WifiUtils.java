/*
 * Finds the phone's current Wi-Fi network and scans for its access point. getCurrentConfig maps
 * the connection's network id to a saved configuration, and getCurrentSsid and hasSharableConfig
 * build on it. startWifiScan registers at most one receiver for the scan-results broadcast, and
 * that receiver calls the listener set through setListener. getBssidForSsid reads the latest
 * results, and stopWifiScan unregisters the receiver.
 */
package com.samsung.android.beaconmanager.easyconnect.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The phone's Wi-Fi connection as the setup screen offers it to the TV: the connected network,
 * its saved configuration (shared only when open or with a pre-shared key), and a scan that finds
 * a network's BSSID.
 */
public final class WifiUtils {
    private final Context context;
    private final WifiManager wifiManager;
    private WifiScanListener listener;
    private BroadcastReceiver scanReceiver;

    public WifiUtils(Context context) {
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void setListener(WifiScanListener listener) {
        this.listener = listener;
    }

    public boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isConnectedToWifi() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // A network id of -1 means no network, so with Wi-Fi on but not connected this returns
        // false.
        return isEnabled() && info != null && info.getNetworkId() != -1;
    }

    public String getCurrentSsid() {
        WifiConfiguration config = getCurrentConfig();
        // The SSID comes from the saved configuration, so a named network keeps its surrounding
        // quotes, which is the form getBssidForSsid expects.
        return config == null ? null : config.SSID;
    }

    public WifiConfiguration getCurrentConfig() {
        if (!isConnectedToWifi()) {
            return null;
        }
        // The connection is read again here. If it dropped after the check, the id is -1 and no
        // configuration matches, so null is returned.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.networkId == networkId) {
                    return config;
                }
            }
        }
        return null;
    }

    public boolean hasSharableConfig() {
        WifiConfiguration config = getCurrentConfig();
        return config != null && (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)
                || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
    }

    public void startWifiScan() {
        // The receiver is registered only once; a repeated call just starts another scan.
        if (scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (listener != null) {
                        listener.onScanResultsAvailable();
                    }
                }
            };
            context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        wifiManager.startScan();
    }

    public void stopWifiScan() {
        if (scanReceiver != null) {
            // Checked first because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            context.unregisterReceiver(scanReceiver);
            scanReceiver = null;
        }
    }

    /** ssid as a saved configuration holds it, in quotes. */
    public String getBssidForSsid(String ssid) {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null && ssid != null) {
            for (ScanResult result : results) {
                // Scan results hold the SSID without quotes, so a result named Home matches the
                // argument "\"Home\"". When several access points share the SSID, the first result
                // in the list wins.
                if (ssid.equals("\"" + result.SSID + "\"")) {
                    return result.BSSID;
                }
            }
        }
        return null;
    }
}
