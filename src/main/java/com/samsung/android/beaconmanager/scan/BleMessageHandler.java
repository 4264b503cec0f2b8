/*
 * Runs radio-enable and scan-start requests for BleHelper on the thread that built it.
 * MSG_ENABLE_BLE adds the LE radio reference again after GattStateCallback sees the service drop.
 * MSG_START_LESCAN, queued 300 ms after the radio comes up, fetches the adapter and scanner and
 * calls startBleScan, which posts the real start to the worker.
 */
package com.samsung.android.beaconmanager.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Message;

import com.broadcom.bt.service.radiomanager.BluetoothRadioManager;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;

final class BleMessageHandler extends Handler {
    final BleHelper owner;
    BleMessageHandler(BleHelper owner) {
        super();
        this.owner = owner;
    }

    @Override public void handleMessage(Message msg) {
        switch(msg.what) {
            case BleHelper.MSG_ENABLE_BLE: {
                BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();
                if(radioManager != null) {
                    owner.state = BleHelper.STATE_TURNING_ON;
                    BeaconLog.logErrorMessage("BleHelper", "handleMessage", "MSG_ENABLE_BLE addLeRadioReference");
                    radioManager.addLeRadioReference(owner.gattCallback);
                    FeatureUtil.enableStandAloneBleMode();
                }
                break;
            }
            case BleHelper.MSG_STOP_LESCAN: {
                owner.stopBleScan();
                break;
            }
            case BleHelper.MSG_START_LESCAN: {
                // The count is checked before it is incremented. With MAX_START_COUNT 3, counts 0,
                // 1 and 2 pass; the fourth message without a reset in between sets the count back
                // to 0 and does nothing.
                if(owner.startCount < BleHelper.MAX_START_COUNT) {
                    ++owner.startCount;
                }
                else {
                    BeaconLog.logErrorMessage("BleHelper", "MSG_START_LESCAN", "mBleStartCnt exceed max count");
                    owner.startCount = 0;
                    break;
                }

                if(owner.bluetoothAdapter == null) {
                    owner.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                }

                // The scanner is fetched again on every start message. A null scanner is only
                // logged here, and BleScanHandler then declines to start with it.
                owner.bleScanner = owner.bluetoothAdapter.getBluetoothLeScanner();
                if(owner.bleScanner == null) {
                    BeaconLog.logErrorMessage("BleHelper", "MSG_START_LESCAN", "getBluetoothLeScanner returns null");
                }

                // Without platform filter support, the scan starts here only while the device is
                // interactive; otherwise a later screen-on broadcast starts it.
                if(FeatureUtil.isBleScanFilterSupported()) {
                    owner.startBleScan(BleHelper.SCREEN_UNKNOWN);
                }
                else if(owner.powerManager.isInteractive()) {
                    owner.startBleScan(BleHelper.SCREEN_UNKNOWN);
                }
                break;
            }
        }

        return;
    }
};
