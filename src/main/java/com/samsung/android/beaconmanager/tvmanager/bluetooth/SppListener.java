/*
 * Callbacks from BluetoothSppHelper for link state changes and for data read or written.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

public interface SppListener {
    void onRead(byte[] data);

    void onStateChanged(int oldState, int newState);

    void onWrite(int length);
}
