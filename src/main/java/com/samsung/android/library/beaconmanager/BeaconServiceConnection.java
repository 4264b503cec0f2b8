/*
 * Receives bind results for a BeaconManager. On connect it wraps the binder with
 * IBleProxyService$Stub.asInterface and stores it in the manager's bleProxyService. On disconnect
 * it clears that field, which is what the manager's request methods test. Both handlers also log
 * when the manager has a state callback.
 */
package com.samsung.android.library.beaconmanager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class BeaconServiceConnection implements ServiceConnection {
    final BeaconManager manager;

    BeaconServiceConnection(BeaconManager beaconManager) {
        this.manager = beaconManager;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        Log.v("BeaconManager", BeaconManager.logPrefix + "mServiceConnection onServiceConnected");
        BeaconManager beaconManager = this.manager;
        // The proxy is stored before the check below, so the manager treats the service as
        // available as soon as this line runs.
        beaconManager.bleProxyService = IBleProxyService$Stub.asInterface(service);
        if (this.manager.bleProxyService != null && this.manager.serviceStateCallback != null) {
            ServiceStateCallback callback = this.manager.serviceStateCallback;
            Log.v("BeaconManager", BeaconManager.logPrefix + "mServiceConnection mServiceStateCallback .onServiceConnected");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        Log.v("BeaconManager", BeaconManager.logPrefix + " mServiceConnection onServiceDisconnected");
        if (this.manager.serviceStateCallback != null) {
            ServiceStateCallback callback = this.manager.serviceStateCallback;
            Log.v("BeaconManager", BeaconManager.logPrefix + " mServiceConnection mServiceStateCallback .onServiceDisconnected");
        }
        // Android calls this when the service's process goes away; clearing the proxy makes
        // requests return false until onServiceConnected runs again.
        this.manager.bleProxyService = null;
    }
}
