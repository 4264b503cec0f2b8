/*
 * Called by WifiUtils each time the scan-results broadcast arrives.
 */
package com.samsung.android.beaconmanager.easyconnect.util;

public interface WifiScanListener {
    void onScanResultsAvailable();
}
