/*
 * Relays every scan result, after a verbose log line, to its TvControlManager's onScanResult. It
 * does no filtering or null checks of its own, and the manager is fixed at construction.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.ScanResultListener;

final class TvScanCallback implements ScanResultListener {
    final TvControlManager tvControlManager;

    TvScanCallback(TvControlManager tvControlManager) {
        this.tvControlManager = tvControlManager;
    }

    @Override
    public final void onResult(ScanResult result) {
        BeaconLog.logVerbose("TvControlManager", "onLeScan", "-- data -- ");
        tvControlManager.onScanResult(result);
    }
}
