/*
 * Receiving side of the IBleProxyTvCallback binder interface. The constructor registers this
 * object under DESCRIPTOR. asInterface returns that local object when the binder is in the same
 * process, and otherwise wraps the binder in BleProxyTvCallbackProxy. onTransact unpacks incoming
 * calls and hands them to onScanRegisteredTv, which subclasses implement.
 */
package com.samsung.android.library.beaconmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IBleProxyTvCallback$Stub extends Binder implements IBleProxyTvCallback {
    private static final String DESCRIPTOR = "com.samsung.android.library.beaconmanager.IBleProxyTvCallback";
    static final int TRANSACTION_onScanRegisteredTv = 1;

    public IBleProxyTvCallback$Stub() {
        // Registering under DESCRIPTOR lets queryLocalInterface find this object in asInterface.
        attachInterface(this, DESCRIPTOR);
    }

    public static IBleProxyTvCallback asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // When there is no local object, or it has another type, the binder is treated as remote
        // and wrapped in a proxy.
        if (iin == null || !(iin instanceof IBleProxyTvCallback)) {
            return new BleProxyTvCallbackProxy(obj);
        }
        return (IBleProxyTvCallback) iin;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                Tv _arg0;
                // Rejects a parcel whose interface token is not DESCRIPTOR before any field is
                // read.
                data.enforceInterface(DESCRIPTOR);
                // A leading int marks whether a Tv follows: 0 means the sender wrote null, and any
                // other value means Tv.CREATOR reads the fields that follow.
                if (data.readInt() != 0) {
                    _arg0 = (Tv) Tv.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                onScanRegisteredTv(_arg0);
                // Nothing is written to reply, because the callback returns no value.
                return true;
            case 1598968902:
                // Answers a request for the interface name with DESCRIPTOR.
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Any other code goes to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
