/*
 * Turns incoming Binder transactions into calls on the service. onTransact checks the interface
 * token, reads each code's arguments from the Parcel in the fixed order the sender wrote them,
 * calls the matching interface method and writes a no-exception header before any result. Those
 * interface methods forward to abstract methods a concrete service supplies, and the constructor's
 * attachInterface lets asInterface hand same-process callers this object.
 */
package com.samsung.android.library.beaconmanager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Receiving side of IBleProxyService; the service implements the server names, which the client
 * names delegate to.
 */
public abstract class IBleProxyService$Stub extends Binder implements IBleProxyService {
    /**
     * Both ends must use this exact string: it is the token enforceInterface checks and the key
     * queryLocalInterface looks up.
     */
    private static final String DESCRIPTOR = "com.samsung.android.library.beaconmanager.IBleProxyService";

    public IBleProxyService$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * Callers in the same process get the local object directly; any other binder is wrapped in a
     * proxy that marshals the calls.
     */
    public static IBleProxyService asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
        // A local object that does not implement IBleProxyService is treated like a remote one and
        // wrapped.
        if (iin == null || !(iin instanceof IBleProxyService)) {
            return new BleProxyServiceProxy(obj);
        }
        return (IBleProxyService) iin;
    }

    public abstract void unregisterTvCallback();

    public abstract void unregisterTv(String tvDeviceId);

    public abstract void unregisterTvWithCode(String tvDeviceID, int fml_ver);

    public abstract void updateTv(String deviceID, String surveyID);

    public abstract void registerTv(String deviceName, String deviceIP, String deviceID, boolean activation);

    public abstract List getRegisteredTvList();

    @Override
    public void shutdown() {
        unregisterTvCallback();
    }

    @Override
    public List getTvList() {
        return getRegisteredTvList();
    }

    @Override
    public void configure(String address, String key, String value, boolean flag) {
        // The mapping is positional: address becomes deviceName, key deviceIP, value deviceID and
        // flag activation.
        registerTv(address, key, value, flag);
    }

    @Override
    public void setDeviceValue(String address, String value) {
        updateTv(address, value);
    }

    @Override
    public void disconnect(String address) {
        unregisterTv(address);
    }

    @Override
    public void setDeviceState(String address, int state) {
        // state is passed through unchanged as the second argument of unregisterTvWithCode.
        unregisterTvWithCode(address, state);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case 1:
                // Throws SecurityException when the caller's token does not match DESCRIPTOR,
                // before any argument is read.
                data.enforceInterface(DESCRIPTOR);
                registerTvCallback(IBleProxyTvCallback$Stub.asInterface(data.readStrongBinder()),
                        data.readInt(), data.createStringArrayList());
                // The reply must start with this header so the caller's readException sees
                // success; results follow it.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                shutdown();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface(DESCRIPTOR);
                List list = getTvList();
                reply.writeNoException();
                reply.writeTypedList(list);
                return true;
            case 4:
                data.enforceInterface(DESCRIPTOR);
                // The boolean travels as an int; any nonzero value reads as true.
                configure(data.readString(), data.readString(), data.readString(), data.readInt() != 0);
                reply.writeNoException();
                return true;
            case 5:
                data.enforceInterface(DESCRIPTOR);
                setDeviceValue(data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface(DESCRIPTOR);
                disconnect(data.readString());
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface(DESCRIPTOR);
                setDeviceState(data.readString(), data.readInt());
                reply.writeNoException();
                return true;
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, answered with the descriptor.
            case 1598968902:
                // No enforceInterface here, since the caller is asking which interface this is.
                reply.writeString(DESCRIPTOR);
                return true;
            default:
                // Codes outside 1 to 7 fall through to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
