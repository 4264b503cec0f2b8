/*
 * Declares the eight calls a client can make on the ISAService binder. Each may throw
 * RemoteException when it goes through ISAServiceProxy. Six of them take an int, a string and a
 * nullable Bundle and return a boolean.
 */
package com.solvalor.sa.aidl;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISAService extends IInterface
{
    boolean isEnabled(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;

    boolean isRegistered(String paramString) throws RemoteException;

    /**
     * The only call that returns a string and the only one taking a callback, which the proxy
     * sends as a binder.
     */
    String requestToken(String paramString1, String paramString2, String paramString3, ISACallback paramISACallback) throws RemoteException;

    boolean setOption(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;

    boolean startMonitoring(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;

    boolean startScan(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;

    boolean stopMonitoring(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;

    boolean stopScan(int paramInt, String paramString, Bundle paramBundle) throws RemoteException;
}
