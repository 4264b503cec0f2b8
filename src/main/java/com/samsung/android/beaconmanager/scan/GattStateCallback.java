package com.samsung.android.beaconmanager.scan;

import android.bluetooth.IBluetoothGatt;

import com.broadcom.bt.service.radiomanager.BluetoothRadioManager;
import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Follows the LE radio state from GATT service events. The radio is re-requested when it goes down
 * unexpectedly.
 */
final class GattStateCallback implements BluetoothRadioManager.BluetoothGattServiceStateChangeCallback {
    final BleHelper owner;

    GattStateCallback(BleHelper owner) {
        super();
        this.owner = owner;
    }

    // LE radio states: 10 off, 11 turning on, 12 on, 13 turning off
    public final void onGattServiceStateChange(boolean up, IBluetoothGatt gatt) {
        BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "up = " + up + ", BluetoothGatt is " + gatt);
        if(up) {
            BluetoothRadioManager radioManager = BluetoothRadioManager.getRadioManager();

            // A null radio manager counts as ready here.
            if(radioManager != null && !radioManager.isGattServiceReady()) {
                BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "up = " + up + ", isGattServiceReady is false");
            }
            else {
                // Only a pending turn-on advances to ON. A pending enable (1) is dropped, and the
                // scan start (3) follows 300 ms later.
                if(owner.state == 11) {
                    BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "Radio turned on");
                    owner.state = 12;
                    owner.messageHandler.removeMessages(1);
                    owner.messageHandler.sendEmptyMessageDelayed(3, 300);
                }
            }
        }
        else if(owner.state == 13) {
            BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "Radio turned off");
            owner.state = 10;
        }
        else if(owner.state != 10) {
            BeaconLog.logErrorMessage("BleHelper", "onGattServiceStateChange", "recover Radio");
            owner.state = 10;
            if(owner.bluetoothAdapter != null) {
                owner.bluetoothAdapter = null;
            }

            owner.messageHandler.removeMessages(3);
            owner.messageHandler.removeMessages(1);
            owner.messageHandler.sendEmptyMessageDelayed(1, 300);
        }
    }
}
