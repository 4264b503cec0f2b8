/*
 * Receives the outcome of the advertising start that BleAdvertiseHelper requests; a failure is
 * only logged with its error code.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class AdvertiseCallbackHandler extends AdvertiseCallback {
    final BleAdvertiseHelper helper;

    AdvertiseCallbackHandler(BleAdvertiseHelper advertiseHelper) {
        helper = advertiseHelper;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        BeaconLog.logErrorMessage("BleAdvertiseHelper", "onStartFailure", "errorCode : " + errorCode);
    }

    /**
     * Nothing to do on success, because the helper already set its advertising flag when it asked
     * to start.
     */
    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
    }
}
