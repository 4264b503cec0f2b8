/*
 * Screens raw scan results for BeaconManager. A result goes to sendScanResult only if its scan
 * record has non-empty manufacturer data under id 117 or id 29952. Results without a scan record
 * are dropped.
 */
package com.samsung.android.beaconmanager;

import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.util.ScanResultListener;

final class ScanResultCallback implements ScanResultListener {
    final BeaconManager beaconManager;

    ScanResultCallback(BeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    @Override
    public final void onResult(ScanResult result) {
        if (result.getScanRecord() != null) {
            // getManufacturerSpecificData returns null for an absent id, hence the null checks
            // before each length test.
            byte[] samsungData = result.getScanRecord().getManufacturerSpecificData(117);
            byte[] samsungDeviceType = result.getScanRecord().getManufacturerSpecificData(29952);
            // A record that carries both ids is still forwarded once.
            if (samsungData != null && samsungData.length > 0) {
                beaconManager.sendScanResult(result);
            } else if (samsungDeviceType != null && samsungDeviceType.length > 0) {
                beaconManager.sendScanResult(result);
            }
        }
    }
}
