/*
 * Binder interface through which the service delivers each scanned registered TV to the client,
 * one Tv per call.
 */
package com.samsung.android.library.beaconmanager;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBleProxyTvCallback extends IInterface {
    void onScanRegisteredTv(Tv tv) throws RemoteException;
}
