/*
 * One shared instance hands out the default adapter, looked up again on every call, and
 * enableBluetooth asks to turn it on only when it is off.
 */
package com.samsung.android.beaconmanager.easyconnect.util;

import android.bluetooth.BluetoothAdapter;

/**
 * The phone's Bluetooth adapter for the easy-connect link.
 */
public final class BluetoothUtils {
    private static final BluetoothUtils instance = new BluetoothUtils();

    public static BluetoothUtils getInstance() {
        return instance;
    }

    public BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOn() {
        return getAdapter().isEnabled();
    }

    public void enableBluetooth() {
        if (!isBluetoothOn()) {
            getAdapter().enable();
        }
    }
}
