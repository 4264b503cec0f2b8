package com.solvalor.sa.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The callback's binder: asInterface gives the local object in the same process, otherwise a
 * wrapper that carries the remote binder on.
 */
public abstract class ISACallback$Stub extends Binder implements ISACallback {
    private static final String DESCRIPTOR = "com.solvalor.sa.aidl.ISACallback";

    public ISACallback$Stub() {
        attachInterface(this, DESCRIPTOR);
    }

    public static ISACallback asInterface(final IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ISACallback) {
            return (ISACallback) local;
        }
        return new ISACallback() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
