/*
 * Forwards each scan result from the BeaconManager proxy callback, unchanged and on the calling
 * thread, to AppControlManager.onScanResult.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.util.ScanResultListener;

final class AppScanCallback implements ScanResultListener {
    final AppControlManager owner;

    AppScanCallback(AppControlManager appControlManager){
        owner = appControlManager;
    }

    @Override
    public final void onResult(ScanResult scanResult){
        owner.onScanResult(scanResult);
    }
}
