/*
 * Tracks the LE radio state for BleHelper from the radio manager's GATT service notifications. An
 * up event during STATE_TURNING_ON sets STATE_ON and leads to a delayed scan start. A down event
 * during STATE_TURNING_OFF completes a shutdown. Any other down event while not STATE_OFF is
 * treated as a loss and triggers a new enable request.
 */
package com.samsung.android.beaconmanager.scan;

import android.bluetooth.IBluetoothGatt;

import com.broadcom.bt.service.radiomanager.BluetoothRadioManager;
import com.samsung.android.beaconmanager.util.BeaconLog;

final class GattStateCallback implements BluetoothRadioManager.BluetoothGattServiceStateChangeCallback {
    final BleHelper owner;

    GattStateCallback(BleHelper owner) {
        super();
        this.owner = owner;
    }

    public final void onGattServiceStateChange(boolean up, IBluetoothGatt gatt) {
        BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "up = " + up + ", BluetoothGatt is " + gatt);
        if(up) {
            BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();

            // A null radio manager on an up event falls through to the else branch, where it is
            // treated as ready.
            if(radioManager != null && !radioManager.isGattServiceReady()) {
                BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "up = " + up + ", isGattServiceReady is false");
            }
            else {
                // Only a pending turn-on advances to ON. A pending enable is dropped, and the scan
                // start follows 300 ms later.
                if(owner.state == BleHelper.STATE_TURNING_ON) {
                    BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "Radio turned on");
                    owner.state = BleHelper.STATE_ON;
                    owner.messageHandler.removeMessages(BleHelper.MSG_ENABLE_BLE);
                    owner.messageHandler.sendEmptyMessageDelayed(BleHelper.MSG_START_LESCAN, 300);
                }
            }
        }
        else if(owner.state == BleHelper.STATE_TURNING_OFF) {
            BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "Radio turned off");
            owner.state = BleHelper.STATE_OFF;
        }
        else if(owner.state != BleHelper.STATE_OFF) {
            BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "recover Radio");
            owner.state = BleHelper.STATE_OFF;
            if(owner.bluetoothAdapter != null) {
                owner.bluetoothAdapter = null;
            }

            owner.messageHandler.removeMessages(BleHelper.MSG_START_LESCAN);
            owner.messageHandler.removeMessages(BleHelper.MSG_ENABLE_BLE);
            owner.messageHandler.sendEmptyMessageDelayed(BleHelper.MSG_ENABLE_BLE, 300);
        }
    }
}
