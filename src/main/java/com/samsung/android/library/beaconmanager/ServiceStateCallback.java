/*
 * Listener for the binding to the beacon service being established or lost.
 */
package com.samsung.android.library.beaconmanager;

public interface ServiceStateCallback {
    void onServiceConnected();

    void onServiceDisconnected();
}
