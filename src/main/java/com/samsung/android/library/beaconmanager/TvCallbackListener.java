/*
 * Binder stub that the service calls with each scanned TV. It reads the manager's current
 * tvCallback at call time and forwards the Tv to it, and it drops the result when no callback is
 * set.
 */
package com.samsung.android.library.beaconmanager;

import android.os.RemoteException;
import android.util.Log;

final class TvCallbackListener extends IBleProxyTvCallback$Stub {
    final BeaconManager manager;

    TvCallbackListener(BeaconManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onScanRegisteredTv(final Tv tv) throws RemoteException {
        Log.v(BeaconManager.logPrefix, "onScanRegisteredTv temp debug");
        if (this.manager.tvCallback != null) {
            // Reading the field once into a local means a clear by another thread between the
            // check and the call cannot cause a NullPointerException here.
            final IBleProxyTvCallback callback = this.manager.tvCallback;
            callback.onScanRegisteredTv(tv);
        }
    }
}
