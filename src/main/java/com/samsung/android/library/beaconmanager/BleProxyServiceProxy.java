/*
 * Client-side Binder proxy that turns each IBleProxyService call into a synchronous transaction on
 * the wrapped remote binder. Every call obtains a request and a reply Parcel, writes the interface
 * token and then its arguments in a fixed order, transacts with a per-method code, and lets
 * readException rethrow any exception the remote side reported. Both Parcels are recycled in
 * finally blocks, so they go back to the pool even when transact throws. The argument order and
 * the codes (1 register, 2 shutdown, 3 list, 4 configure, 5 value, 6 disconnect, 7 state) must
 * match what the receiving side reads.
 */
package com.samsung.android.library.beaconmanager;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

final class BleProxyServiceProxy implements IBleProxyService {
    /**
     * Binder that every transaction goes through; asBinder hands the same object back.
     */
    private IBinder remote;

    BleProxyServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    /**
     * Returns the same token string that each method writes inline before its arguments.
     */
    private static String getDescriptor() {
        return "com.samsung.android.library.beaconmanager.IBleProxyService";
    }

    @Override
    public final void shutdown() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            // Flag 0 makes the call block until the remote side has written its reply.
            remote.transact(2, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final void registerTvCallback(IBleProxyTvCallback callback, int flags,
            List deviceTypes) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            // A null callback is sent as a null binder instead of failing on asBinder.
            parcel.writeStrongBinder(callback != null ? callback.asBinder() : null);
            parcel.writeInt(flags);
            parcel.writeStringList(deviceTypes);
            remote.transact(1, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final void disconnect(String address) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            parcel.writeString(address);
            remote.transact(6, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final void setDeviceState(String address, int state) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            parcel.writeString(address);
            parcel.writeInt(state);
            remote.transact(7, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final void setDeviceValue(String address, String value) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            parcel.writeString(address);
            parcel.writeString(value);
            remote.transact(5, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final void configure(String address, String key, String value, boolean flag)
            throws RemoteException {
        int i = 0;
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            parcel.writeString(address);
            parcel.writeString(key);
            parcel.writeString(value);
            // The boolean travels as an int, 1 for true and 0 for false, since i is 0.
            parcel.writeInt(flag ? 1 : i);
            remote.transact(4, parcel, parcel1, 0);
            parcel1.readException();
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    @Override
    public final List getTvList() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel1 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.samsung.android.library.beaconmanager.IBleProxyService");
            remote.transact(3, parcel, parcel1, 0);
            parcel1.readException();
            // After the exception header the reply holds a typed list; each element is rebuilt by
            // Tv.CREATOR, so its field order must match the sender's.
            return parcel1.createTypedArrayList(Tv.CREATOR);
        } finally {
            parcel1.recycle();
            parcel.recycle();
        }
    }
}
