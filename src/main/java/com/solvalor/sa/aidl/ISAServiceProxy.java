/*
 * Client-side ISAService that forwards each call to a remote binder. Every method writes the
 * interface token and the arguments into a pooled data Parcel, then calls transact with a fixed
 * code. It rethrows any exception the remote side recorded, reads the reply, and recycles both
 * parcels. ISAService$Stub.asInterface creates instances when the binder is not local, and
 * ISAService$Stub.onTransact performs the matching reads in the same order.
 */
package com.solvalor.sa.aidl;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ISAServiceProxy
  implements ISAService
{
  /**
   * Every call is sent through this binder, and asBinder returns it rather than the proxy.
   */
  private IBinder mRemote;

  ISAServiceProxy(IBinder paramIBinder)
  {
    this.mRemote = paramIBinder;
  }

  private static String getDescriptor()
  {
    return "com.solvalor.sa.aidl.ISAService";
  }

  @Override
  public final IBinder asBinder()
  {
    return this.mRemote;
  }

  @Override
  public final boolean isEnabled(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    // Both parcels come from the system pool and are returned in the finally block, including when
    // transact or readException throws.
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      // The token lets the Stub's enforceInterface reject a parcel meant for another interface.
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      // A presence int precedes the Bundle: 1 followed by the Bundle's contents, or only 0 for
      // null, which the Stub turns back into a null Bundle.
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 3 reaches isEnabled in the Stub. Flags 0 means a blocking call that waits for the
      // reply.
      this.mRemote.transact(3, localParcel1, localParcel2, 0);
      // Throws here any exception written into the reply, so the result is read only when the
      // remote call succeeded.
      localParcel2.readException();
      // The Stub writes 1 for true and 0 for false; any nonzero value counts as true.
      return localParcel2.readInt() != 0;
    }
    finally
    {
      // Neither parcel may be touched after recycle returns it to the pool.
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean isRegistered(String paramString)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeString(paramString);
      // Code 2 reaches isRegistered in the Stub; its only argument is the string.
      this.mRemote.transact(2, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final String requestToken(String paramString1, String paramString2, String paramString3, ISACallback paramISACallback)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeString(paramString1);
      localParcel1.writeString(paramString2);
      localParcel1.writeString(paramString3);
      // The callback travels as its binder so the remote side can call back into this process; a
      // null callback writes a null binder.
      localParcel1.writeStrongBinder(paramISACallback != null ? paramISACallback.asBinder() : null);
      this.mRemote.transact(1, localParcel1, localParcel2, 0);
      localParcel2.readException();
      // Reads the string the Stub wrote with writeString, which is null if the implementation
      // returned null.
      return localParcel2.readString();
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean setOption(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 8 dispatches to setOption, using the same int, string and flagged Bundle layout as
      // isEnabled.
      this.mRemote.transact(8, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean startMonitoring(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 6 dispatches to startMonitoring.
      this.mRemote.transact(6, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean startScan(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 4 dispatches to startScan.
      this.mRemote.transact(4, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean stopMonitoring(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 7 dispatches to stopMonitoring.
      this.mRemote.transact(7, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }

  @Override
  public final boolean stopScan(int paramInt, String paramString, Bundle paramBundle)
    throws RemoteException
  {
    Parcel localParcel1 = Parcel.obtain();
    Parcel localParcel2 = Parcel.obtain();
    try
    {
      localParcel1.writeInterfaceToken("com.solvalor.sa.aidl.ISAService");
      localParcel1.writeInt(paramInt);
      localParcel1.writeString(paramString);
      if (paramBundle != null)
      {
        localParcel1.writeInt(1);
        paramBundle.writeToParcel(localParcel1, 0);
      }
      else
      {
        localParcel1.writeInt(0);
      }
      // Code 5 dispatches to stopScan; the reply is an int that is nonzero for true.
      this.mRemote.transact(5, localParcel1, localParcel2, 0);
      localParcel2.readException();
      return localParcel2.readInt() != 0;
    }
    finally
    {
      localParcel2.recycle();
      localParcel1.recycle();
    }
  }
}
