/*
 * Client side of a bound service in the com.samsung.android.beaconmanager package. The
 * constructors start and bind BeaconService, BeaconServiceConnection stores the returned
 * IBleProxyService in bleProxyService, and each request method forwards to that proxy. Each
 * request method checks bleProxyService first and returns false, or null for the list, while the
 * service is not bound; nothing is queued. Scan results arrive on tvCallbackStub, a
 * TvCallbackListener, which relays them to whichever tvCallback was stored last. Because logPrefix
 * is static, every instance shares it, and it holds the prefix of the most recently built
 * instance.
 */
package com.samsung.android.library.beaconmanager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;

public final class BeaconManager {
    /**
     * Each construction overwrites this static field, so every instance logs with the latest
     * caller's package name.
     */
    static String logPrefix = null;
    /**
     * BeaconServiceConnection sets this on connect and clears it on disconnect, and
     * unbindBeaconService also clears it; while it is null, requests are refused.
     */
    IBleProxyService bleProxyService;
    /**
     * TvCallbackListener reads this on each scan result, so replacing or clearing it takes effect
     * from the next result.
     */
    IBleProxyTvCallback tvCallback;
    ServiceStateCallback serviceStateCallback;
    private static final String TAG = "BeaconManager";
    private static String bleScanManagerName = "BleScanManager(150604)";

    private Context context;
    /**
     * Field initialisers run before the constructor body, so this already exists when
     * bindBeaconService uses it.
     */
    private ServiceConnection serviceConnection = new BeaconServiceConnection(this);
    /**
     * The service receives this stub and never the caller's listener, so every result passes
     * through TvCallbackListener.
     */
    private IBleProxyTvCallback tvCallbackStub = new TvCallbackListener(this);

    private BeaconManager(Context context) {
        this.context = context;
        try {
            // If getPackageName fails, only the package part of the log prefix is lost, and
            // construction carries on.
            String packageName = this.context.getPackageName();
            logPrefix = bleScanManagerName;
            logPrefix += "(" + packageName + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.beaconmanager", "com.samsung.android.beaconmanager.BeaconService");
        context.startService(intent);
        Log.v(TAG, logPrefix + "BleScanManagercreate *****");
        bindBeaconService();
        Log.v(TAG, logPrefix + "BleScanManagerbind *****");
    }

    private BeaconManager(Context context, ServiceStateCallback serviceStateCallback) {
        this.context = context;
        try {
            String packageName = this.context.getPackageName();
            logPrefix = bleScanManagerName;
            logPrefix += "(" + packageName + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setClassName("com.samsung.android.beaconmanager",
                "com.samsung.android.beaconmanager.BeaconService");
        context.startService(intent);
        Log.v(TAG, logPrefix + "BleScanManagercreate *****");
        // The state callback is stored before binding so that it is already present when
        // onServiceConnected runs.
        this.serviceStateCallback = serviceStateCallback;

        bindBeaconService();
        Log.v(TAG, logPrefix + "BleScanManagerbind *****");
    }

    /**
     * Registers for unfiltered results using packet format 1 and no address list. The listener is
     * stored even when it is null, and the service registration still goes ahead; the method
     * returns true once the service call is made.
     */
    private boolean registerTvCallback2(IBleProxyTvCallback tvCallback) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            if (tvCallback == null) {
                Log.e(TAG, logPrefix + "registerTvCallback() fail : tvCallback is null");
            } else {
                Log.e(TAG, logPrefix + "registerTvCallback() success : tvCallback" + tvCallback);
            }
            this.tvCallback = tvCallback;
            bleProxyService.registerTvCallback(tvCallbackStub, BeaconConstants.PACKET_FORMAT_TYPE_1,  null);
            ret = true;
        }

        return ret;
    }

    /**
     * Works like registerTvCallback2 but passes the caller's packet format and address list to the
     * service.
     */
    private boolean registerTvCallbackFiltered(IBleProxyTvCallback tvCallback, int packetFormat, List bleMacList) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            if (tvCallback == null) {
                Log.e(TAG, logPrefix + "registerTvCallback() fail : tvCallback is null");
            } else {
                Log.e(TAG, logPrefix + "registerTvCallback() success : tvCallback" + tvCallback);
            }
            this.tvCallback = tvCallback;
            bleProxyService.registerTvCallback(tvCallbackStub, packetFormat,  bleMacList);
            ret = true;
        }

        return ret;
    }

    /**
     * The listener is cleared before the service check, so later results are dropped even when no
     * service is bound; the service is then told to shut down.
     */
    private boolean unregisterTvCallback() throws RemoteException {
        boolean result = false;

        tvCallback = null;

        if (bleProxyService != null) {
            bleProxyService.shutdown();
            result = true;
        }
        return result;
    }

    /**
     * Forwards the BLE address to the service's disconnect call.
     */
    private boolean deleteRegisteredTv(String bleMac) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            bleProxyService.disconnect(bleMac);
            ret = true;
        }
        return ret;
    }

    /**
     * Forwards the address and the allowed-service value to the service's setDeviceState.
     */
    private boolean setAllowedService(String bleMac, int allowedService) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            bleProxyService.setDeviceState(bleMac, allowedService);
            ret = true;
        }
        return ret;
    }

    private boolean updateTvName(String bleMac, String deviceValue) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            bleProxyService.setDeviceValue(bleMac, deviceValue);
            ret = true;
        } else {
            Log.e(TAG, logPrefix + " mServiceConnection mServiceStateCallback .onServiceDisconnected");
        }
        return ret;
    }

    /**
     * Forwards the address, security type, key and repeater flag to the service's configure call.
     */
    private boolean updateTvNetwork(String bleMac, String securityType, String key, boolean isMANDRepeaterMode) throws RemoteException {
        boolean ret = false;
        if (bleProxyService != null) {
            bleProxyService.configure(bleMac, securityType, key, isMANDRepeaterMode);
            ret = true;
        } else {
            Log.e(TAG, logPrefix + " mServiceConnection mServiceStateCallback .onServiceDisconnected");
        }
        return ret;
    }

    private void bindBeaconService() {
        Intent intent = new Intent();
        // The caller's package name is sent with the bind intent as the "package" extra.
        intent.putExtra("package", this.context.getApplicationInfo().packageName);
        ComponentName cmpName = new ComponentName("com.samsung.android.beaconmanager", "com.samsung.android.beaconmanager.BeaconService");

        intent.setComponent(cmpName);

        if (bleProxyService == null) {
            Log.v(TAG, logPrefix + "BleScanManager bindService");
            // With flag 0, which lacks BIND_AUTO_CREATE, this bind only attaches to a service that
            // is already running, which is why the constructors call startService first.
            context.bindService(intent, serviceConnection, 0);
        } else {
            Log.v(TAG, logPrefix + "BleScanManager No ..bindService");
        }
    }

    private void unbindBeaconService() {
        Log.e(TAG, logPrefix + "onServiceFinished()unbind service");
        // After one unbind, serviceConnection is null, so a second call skips unbindService
        // instead of passing an unregistered connection.
        if (this.context != null && this.serviceConnection != null) {
            this.context.unbindService(this.serviceConnection);
        }
        this.serviceConnection = null;
        // Android does not call onServiceDisconnected after an explicit unbind, so the proxy is
        // cleared here; from then on every request method returns false.
        this.bleProxyService = null;
    }

    /**
     * Returns the service's list, or null when unbound, so a null result does not by itself show
     * which case occurred.
     */
    private List getRegisteredTvList2() throws RemoteException {
        List list = null;
        if (bleProxyService != null) {
            list = bleProxyService.getTvList();
        } else {
            Log.e(TAG, logPrefix + "getRegisteredTvList() fail : mBleService is null");
        }
        return list;
    }
}
