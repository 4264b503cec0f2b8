/*
 * Broadcasts non-connectable BLE advertisements that carry caller-supplied bytes as
 * manufacturer-specific data. The constructor builds one fixed set of advertise settings and looks
 * up an advertiser. If the default adapter offers no advertiser, it falls back to
 * getBluetoothLeAdvertiserForSingle. startAdvertising, stopAdvertising and terminate all use that
 * advertiser with one shared callback. A flag records whether a start was issued, so stop requests
 * reach the stack only after one. If no advertiser is held, stopAdvertising retries the lookup, so
 * a later start can find one.
 */
package com.samsung.android.beaconmanager.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.FeatureUtil;

public class BleAdvertiseHelper {
    private static final String TAG = "BleAdvertiseHelper";

    /**
     * Set just before the start call and cleared by stopAdvertising and terminate. It is not tied
     * to the callback's success, and it keeps a stop from being sent when no start was issued.
     */
    private boolean mIsAdvStarted = false;
    /**
     * Stays null if the constructor found no default adapter; in that case no advertiser lookup is
     * made either.
     */
    private AdvertiseSettings mAdvertiseSettings = null;
    private BluetoothLeAdvertiser mBluetoothLeAdvertiser = null;
    

    public BleAdvertiseHelper () {
        DLog.i(TAG, "BleAdvertiseHelper", "Constructor");
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            DLog.e(TAG, "BleAdvertiseHelper", "Unable to retrieve mBluetoothAdapter");
        } else {
            // initialize advertise settings
            mAdvertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(100)
                    .setCustomAdvInterval(100)
                    .setConnectable(false)
                    .build();
            getBluetoothLeAdvertiser();
        }
    }

    public void terminate() {
        if (mBluetoothLeAdvertiser != null) {
            DLog.i(TAG, "terminate", "Stop BLE advertising");
            if (mIsAdvStarted) {
                mIsAdvStarted = false;
                mBluetoothLeAdvertiser.stopAdvertising(mAdvCallback);
            }
        }
    }

    /**
     * Clears the field first, so a failed lookup always leaves it null rather than stale. A
     * NullPointerException or a NoSuchMethodError, for instance a platform without
     * getBluetoothLeAdvertiserForSingle, is logged and also leaves the field null. Nothing is
     * looked up when FeatureUtil reports that advertising is unsupported.
     */
    private void getBluetoothLeAdvertiser() {
        mBluetoothLeAdvertiser = null;
        try {
            if (FeatureUtil.isSupportAdvertise()) {
                if (BluetoothAdapter.getDefaultAdapter() != null) {
                    mBluetoothLeAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
                }
                if (mBluetoothLeAdvertiser == null) {
                    DLog.e(TAG, "getBluetoothLeAdvertiser", "Multi Does not support");
                    mBluetoothLeAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiserForSingle();
                }
            }
        } catch (NullPointerException e) {
            DLog.e(TAG, "getBluetoothLeAdvertiser", "exception:"+e);
        } catch (NoSuchMethodError e) {
            DLog.e(TAG, "getBluetoothLeAdvertiser", "exception:"+e);
        }

        if (mBluetoothLeAdvertiser == null) {
            DLog.e(TAG, "getBluetoothLeAdvertiser", "Was Unable to retrieve mBluetoothLeAdvertiser");
        } else {
            DLog.i(TAG, "getBluetoothLeAdvertiser", "getBluetoothLeAdvertiser successed");
        }
    }

    /**
     * Both payloads go under the same manufacturer identifier. A null scanResponseData still sends
     * a scan response, holding at most the device name, since the TX power level is left out of
     * both. Whether the start succeeded arrives later through mAdvCallback, not as a return value.
     * Without an advertiser, this call only logs.
     */
    public void startAdvertising(byte[] data, boolean includeDeviceName, byte[] scanResponseData, boolean scanResponseIncludeDeviceName) {
        DLog.i(TAG, "startAdvertising", "mBluetoothLeAdvertiser:"+mBluetoothLeAdvertiser);
        if (mBluetoothLeAdvertiser != null) {
            AdvertiseData advertiseData = null;
            AdvertiseData advertiseData_scanResponseData = null;

            advertiseData = new AdvertiseData.Builder()
                    .addManufacturerData(117, data)
                    .setIncludeDeviceName(includeDeviceName)
                    .setIncludeTxPowerLevel(false)
                    .build();

            if (scanResponseData == null) {
                advertiseData_scanResponseData = new AdvertiseData.Builder()
                        .setIncludeDeviceName(scanResponseIncludeDeviceName)
                        .setIncludeTxPowerLevel(false)
                        .build();
            } else {
                advertiseData_scanResponseData = new AdvertiseData.Builder()
                        .addManufacturerData(117, scanResponseData)
                        .setIncludeDeviceName(scanResponseIncludeDeviceName)
                        .setIncludeTxPowerLevel(false)
                        .build();
            }

            if (mBluetoothLeAdvertiser != null) {
                DLog.i(TAG, "startAdvertising", "startAdvertising");
                // A NullPointerException from the stack triggers a fresh lookup, so the next call
                // may use a new advertiser.
                try{
                    mIsAdvStarted = true;
                    mBluetoothLeAdvertiser.startAdvertising(mAdvertiseSettings, advertiseData, advertiseData_scanResponseData, mAdvCallback);
                } catch (NullPointerException e) {
                    DLog.e(TAG, "startAdvertising", "NullPointerException:"+e);
                    getBluetoothLeAdvertiser();
                }
            } else {
                DLog.e(TAG, "startAdvertising", "mBluetoothLeAdvertiser is null - try getBluetoothLeAdvertiser");
                getBluetoothLeAdvertiser();
            }
        } else {
            DLog.e(TAG, "startAdvertising", "Not Support Multi ADV");
        }
    }

    /**
     * Without an advertiser, this retries the lookup instead of stopping. With one, it sends the
     * stop only once per start, because the flag is cleared before the call.
     */
    public void stopAdvertising() {
        if (mBluetoothLeAdvertiser != null) {
            DLog.i(TAG, "stopAdvertising", "Stop BLE advertising");
            if (mIsAdvStarted) {
                mIsAdvStarted = false;
                mBluetoothLeAdvertiser.stopAdvertising(mAdvCallback);
            }
        } else {
            DLog.e(TAG, "stopAdvertising", "mBluetoothLeAdvertiser is null- try getBluetoothLeAdvertiser");
            getBluetoothLeAdvertiser();
        }
    }

    /**
     * The same instance is passed to both start and stop, because the stack matches a stop request
     * to its advertisement by this callback object. A start failure is only logged.
     */
    private AdvertiseCallback mAdvCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
        }

        @Override
        public void onStartFailure(int errorCode) {
            DLog.e(TAG, "onStartFailure", "errorCode : "+errorCode);
        }
    };
}
