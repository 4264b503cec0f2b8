package com.samsung.android.library.beaconmanager;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The service's binder interface as clients call it; BleProxyServiceProxy writes each call and
 * IBleProxyService$Stub reads it on the service side.
 */
public interface IBleProxyService extends IInterface {
    void registerTvCallback(IBleProxyTvCallback callback, int flags, List deviceTypes) throws RemoteException;

    void shutdown() throws RemoteException;

    List getTvList() throws RemoteException;

    void configure(String address, String key, String value, boolean flag) throws RemoteException;

    void setDeviceValue(String address, String value) throws RemoteException;

    void disconnect(String address) throws RemoteException;

    void setDeviceState(String address, int state) throws RemoteException;
}
