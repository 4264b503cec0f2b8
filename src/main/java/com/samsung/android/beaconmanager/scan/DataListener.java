/*
 * Receives each decoded audio value as a long from AudioDataCallback.
 */
package com.samsung.android.beaconmanager.scan;

public interface DataListener {
    void onDataReceived(long data);
}
