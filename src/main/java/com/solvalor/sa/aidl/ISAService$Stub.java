/*
 * Server-side binder base for ISAService. Subclasses implement the eight ISAService methods, and
 * onTransact unpacks each incoming Parcel into a call on them and writes the result into the
 * reply. asInterface turns an IBinder into an ISAService: it returns the local object for
 * same-process binders and wraps remote ones in ISAServiceProxy. The codes and the argument order
 * read here must match what ISAServiceProxy writes.
 */
package com.solvalor.sa.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ISAService$Stub extends Binder
  implements ISAService
{
  private static final String DESCRIPTOR = "com.solvalor.sa.aidl.ISAService";
  /**
   * onTransact matches codes as literals, and code 2 is dispatched to isRegistered.
   */
  static final int TRANSACTION_ENABLE = 2;
  static final int TRANSACTION_IS_ENABLED = 3;
  static final int TRANSACTION_REQUEST_AUTH = 1;
  static final int TRANSACTION_SET_OPTIONS = 8;
  static final int TRANSACTION_START_MONITORING = 6;
  static final int TRANSACTION_START_SCAN = 4;
  static final int TRANSACTION_STOP_MONITORING = 7;
  static final int TRANSACTION_STOP_SCAN = 5;

  public ISAService$Stub()
  {
    // Registering under the descriptor lets queryLocalInterface in asInterface return this object
    // to callers in the same process.
    attachInterface(this, "com.solvalor.sa.aidl.ISAService");
  }

  public static ISAService asInterface(IBinder paramIBinder)
  {
    // A null binder yields null rather than a proxy.
    if (paramIBinder == null)
      return null;
    IInterface localIInterface = paramIBinder.queryLocalInterface("com.solvalor.sa.aidl.ISAService");
    // Same-process callers get the Stub itself and skip parceling; otherwise every call goes
    // through ISAServiceProxy and transact.
    if ((localIInterface != null) && ((localIInterface instanceof ISAService)))
      return (ISAService)localIInterface;
    return new ISAServiceProxy(paramIBinder);
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    // Each case first checks the interface token written by the proxy, and enforceInterface throws
    // SecurityException on a mismatch. It then calls the implementation, writes an empty exception
    // header and writes the result. Booleans travel as int 1 or 0.
    switch (paramInt1)
    {
    case 1:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      // Arguments are read in call order: three strings, then a binder that
      // ISACallback$Stub.asInterface converts into the callback.
      String str1 = requestToken(paramParcel1.readString(), paramParcel1.readString(), paramParcel1.readString(),
          ISACallback$Stub.asInterface(paramParcel1.readStrongBinder()));
      paramParcel2.writeNoException();
      paramParcel2.writeString(str1);
      return true;
    case 2:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool1 = isRegistered(paramParcel1.readString());
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool1 ? 1 : 0);
      return true;
    case 3:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      // The int before the Bundle is a presence flag: nonzero means a Bundle follows and 0 passes
      // null. Java evaluates arguments left to right, so the int and the string are consumed
      // before the flag and the Bundle, matching the proxy's write order.
      boolean bool2 = isEnabled(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool2 ? 1 : 0);
      return true;
    case 4:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool3 = startScan(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool3 ? 1 : 0);
      return true;
    case 5:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool4 = stopScan(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool4 ? 1 : 0);
      return true;
    case 6:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool5 = startMonitoring(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool5 ? 1 : 0);
      return true;
    case 7:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool6 = stopMonitoring(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool6 ? 1 : 0);
      return true;
    case 8:
      paramParcel1.enforceInterface("com.solvalor.sa.aidl.ISAService");
      boolean bool7 = setOption(paramParcel1.readInt(), paramParcel1.readString(),
          paramParcel1.readInt() != 0 ? Bundle.CREATOR.createFromParcel(paramParcel1) : null);
      paramParcel2.writeNoException();
      paramParcel2.writeInt(bool7 ? 1 : 0);
      return true;
    // interface descriptor query
    case 1598968902:
      paramParcel2.writeString("com.solvalor.sa.aidl.ISAService");
      return true;
    default:
      // Unrecognized codes fall back to Binder.onTransact, which handles the framework's built-in
      // transactions.
      return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
    }
  }
}
