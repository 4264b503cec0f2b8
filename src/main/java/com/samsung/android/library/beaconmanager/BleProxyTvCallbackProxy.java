/*
 * Client-side proxy that delivers a scanned Tv to a remote IBleProxyTvCallback as a one-way Binder
 * transaction with code 1.
 */
package com.samsung.android.library.beaconmanager;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class BleProxyTvCallbackProxy implements IBleProxyTvCallback {
    private IBinder remote;

    BleProxyTvCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    private static String getDescriptor() {
        return "com.samsung.android.library.beaconmanager.IBleProxyTvCallback";
    }

    @Override
    public final void onScanRegisteredTv(Tv tv) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyTvCallback");
            // A leading 1 tells the receiver that Tv fields follow; a lone 0 stands for a null Tv.
            if (tv != null) {
                parcel.writeInt(1);
                tv.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
            // Flag 1 is one-way: there is no reply Parcel, so the call returns without waiting and
            // remote exceptions are not reported back.
            remote.transact(1, parcel, null, 1);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
