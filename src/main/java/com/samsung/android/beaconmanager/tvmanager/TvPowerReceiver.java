/*
 * Routes each broadcast to the TvPowerControl it shares with TvPowerHandler, whose device field
 * marks a request in flight; every ending path clears that field, so later UUID broadcasts are
 * ignored.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Follows a power-on request: Bluetooth coming on starts it, the TV's SDP answer ends it, and a
 * refused Bluetooth (China consent) drops it.
 */
final class TvPowerReceiver extends BroadcastReceiver {
    final TvPowerControl control;

    TvPowerReceiver(TvPowerControl control) {
        this.control = control;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BeaconLog.logDebug(TvPowerControl.TAG, "onReceive", action);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // A missing extra reads as Integer.MIN_VALUE, which never equals STATE_ON, so only a
            // real transition to on starts the request.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE) == BluetoothAdapter.STATE_ON) {
                this.control.powerOn();
            }
        } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Addresses are compared, so only the answer for the pending TV ends the request.
            if (device != null && this.control.device != null && device.getAddress().equals(this.control.device.getAddress())) {
                // Message 0 is the timeout TvPowerHandler acts on; removing it first keeps it from
                // running the same teardown later.
                this.control.timeoutHandler.removeMessages(0);
                this.control.disableBluetooth();
                this.control.unregisterReceiver();
                this.control.device = null;
            }
        } else if ("com.samsung.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)
                || "com.android.settings.CHINA_NAL_SECURITY_SCAN_CANCEL".equals(action)) {
            this.control.unregisterReceiver();
            this.control.device = null;
        }
    }
}
