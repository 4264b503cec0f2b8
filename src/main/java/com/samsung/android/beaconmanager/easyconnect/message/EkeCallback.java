/*
 * Reports how an EkeChannel handshake ends: ready, or an error naming the step that failed.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

public interface EkeCallback
{
    void onReady();
    void onError(String message);
}
