/*
 * Broadcasts a caller's byte payload as non-connectable BLE advertising under manufacturer ID 117,
 * and puts the device name in the scan response. The constructor builds the settings once and
 * fetches the advertiser, and startAdvertising and stopAdvertising reuse both. When the advertiser
 * is missing, those calls only try to fetch it again, so the caller has to call again for anything
 * to happen. isAdvertising records that a start was requested, so stop and terminate send a stop
 * request only after a start.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;

public final class BleAdvertiseHelper {
    private static final String TAG = "BleAdvertiseHelper";
    private AdvertiseCallback advertiseCallback;
    private AdvertiseSettings advertiseSettings;
    private BluetoothLeAdvertiser advertiser;
    /**
     * Set when a start is requested, not when the stack confirms it; stop and terminate read it to
     * decide whether to send a stop request.
     */
    private boolean isAdvertising;
    /**
     * Cached answer to the multi-advertisement query: -1 means not asked yet, 0 means unsupported
     * and 1 means supported.
     */
    private int multiAdvState;

    public BleAdvertiseHelper() {
        this.isAdvertising = false;
        // Starts as unknown, so the first isMultiAdvSupported call queries the adapter.
        this.multiAdvState = -1;
        this.advertiseSettings = null;
        this.advertiser = null;
        this.advertiseCallback = new AdvertiseCallbackHandler(this);
        BeaconLog.logInfo("BleAdvertiseHelper", "BleAdvertiseHelper", "Constructor");
        // With no adapter, the settings and the advertiser stay null. Later starts are refused as
        // unsupported, and stops only retry the advertiser lookup.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            BeaconLog.logErrorMessage("BleAdvertiseHelper", "BleAdvertiseHelper", "Unable to retrieve mBluetoothAdapter");
            return;
        }
        // Built once and used for every start, so a change here affects all advertising this
        // helper does.
        this.advertiseSettings = FeatureUtil.setCustomAdvInterval(new AdvertiseSettings.Builder().setAdvertiseMode(3), 150).setConnectable(false).build();
        initAdvertiser();
    }

    private void initAdvertiser() {
        // Cleared first so that a failed lookup leaves null rather than an old advertiser.
        this.advertiser = null;
        try {
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                this.advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            }
        } catch (NullPointerException e) {
            BeaconLog.logErrorMessage("BleAdvertiseHelper", "getBluetoothLeAdvertiser", "exception:" + e);
        }
        if (this.advertiser == null) {
            BeaconLog.logErrorMessage("BleAdvertiseHelper", "getBluetoothLeAdvertiser", "Was Unable to retrieve mBluetoothLeAdvertiser");
        } else {
            BeaconLog.logInfo("BleAdvertiseHelper", "getBluetoothLeAdvertiser", "getBluetoothLeAdvertiser successed");
        }
    }

    private boolean hasAdvertiser() {
        return this.advertiser != null;
    }

    private boolean isMultiAdvSupported() {
        boolean supported = true;
        // The adapter is asked only once. If there is no adapter, the NullPointerException returns
        // false and leaves the state at -1, so the next call asks again.
        if (this.multiAdvState == -1) {
            try {
                if (BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()) {
                    BeaconLog.logInfo("BleAdvertiseHelper", "isSupportMultiAdv", "isMultipleAdvertisementSupported : enabled");
                    this.multiAdvState = 1;
                } else {
                    BeaconLog.logInfo("BleAdvertiseHelper", "isSupportMultiAdv", "isMultipleAdvertisementSupported : disabled");
                    this.multiAdvState = 0;
                }
            } catch (NullPointerException e) {
                BeaconLog.logErrorMessage("BleAdvertiseHelper", "isSupportMultiAdv", "NullPointerException");
                return false;
            }
        }
        if (this.multiAdvState != 1) {
            supported = false;
        }
        return supported;
    }

    /**
     * Same effect as stopAdvertising, except that with no advertiser it does nothing and does not
     * retry the lookup.
     */
    public final void terminate() {
        if (hasAdvertiser()) {
            BeaconLog.logInfo("BleAdvertiseHelper", "terminate", "Stop BLE advertising");
            if (this.isAdvertising) {
                this.isAdvertising = false;
                this.advertiser.stopAdvertising(this.advertiseCallback);
            }
        }
    }

    public final void startAdvertising(byte[] data) {
        BeaconLog.logInfo("BleAdvertiseHelper", "startAdvertising", "");
        if (isMultiAdvSupported()) {
            // The payload goes in the main packet under ID 117. The device name is sent only in
            // the scan response, which goes to scanners that request it.
            AdvertiseData advertiseData = new AdvertiseData.Builder().addManufacturerData(117, data).setIncludeDeviceName(false).setIncludeTxPowerLevel(false).build();
            AdvertiseData scanData = new AdvertiseData.Builder().setIncludeDeviceName(true).setIncludeTxPowerLevel(false).build();
            if (this.advertiser != null) {
                BeaconLog.logInfo("BleAdvertiseHelper", "startAdvertising", "startAdvertising");
                try {
                    this.isAdvertising = true;
                    this.advertiser.startAdvertising(this.advertiseSettings, advertiseData, scanData, this.advertiseCallback);
                    return;
                } catch (NullPointerException ex) {
                    BeaconLog.logErrorMessage("BleAdvertiseHelper", "startAdvertising", "NullPointerException:" + ex);
                    initAdvertiser();
                    return;
                }
            }
            BeaconLog.logErrorMessage("BleAdvertiseHelper", "startAdvertising", "mBluetoothLeAdvertiser is null - try getBluetoothLeAdvertiser");
            // The lookup only prepares for a later call; nothing is advertised on this one.
            initAdvertiser();
            return;
        }
        BeaconLog.logErrorMessage("BleAdvertiseHelper", "startAdvertising", "Not Support Multi ADV");
    }

    public final void stopAdvertising() {
        if (this.advertiser != null) {
            BeaconLog.logInfo("BleAdvertiseHelper", "stopAdvertising", "Stop BLE advertising");
            // With no start pending it does nothing, so repeated calls send at most one stop
            // request.
            if (this.isAdvertising) {
                this.isAdvertising = false;
                this.advertiser.stopAdvertising(this.advertiseCallback);
                return;
            }
            return;
        }
        BeaconLog.logErrorMessage("BleAdvertiseHelper", "stopAdvertising", "mBluetoothLeAdvertiser is null- try getBluetoothLeAdvertiser");
        // Nothing is stopped here; the lookup only readies the advertiser for later calls.
        initAdvertiser();
    }
}
