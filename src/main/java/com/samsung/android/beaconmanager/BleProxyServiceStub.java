package com.samsung.android.beaconmanager;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder entry points, which can run on binder threads. Each call re-reads beaconManager and its
 * TV manager, since terminate nulls them while the service is still bound.
 */
final class BleProxyServiceStub extends com.samsung.android.library.beaconmanager.IBleProxyService$Stub {
    final BeaconService service;

    BleProxyServiceStub(BeaconService service) {
        this.service = service;
    }

    @Override
    public final void unregisterTvCallback() {
        // A missing manager is logged and the call becomes a no-op, so no exception reaches the
        // remote caller.
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTvCallback", "mBeaconManager is null");
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            service.beaconManager.getTvControlManager().unregisterIntentProxy();
        }
    }

    @Override
    public final void registerTvCallback(IBleProxyTvCallback cb, int persistable, List restiction) {
        // Only the TV manager is checked here before forwarding the callback, persistable flag and
        // list.
        if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            service.beaconManager.getTvControlManager().registerIntentProxy(cb, persistable, restiction);
        }
    }

    @Override
    public final void unregisterTv(String tvDeviceId) {
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "unregisterTv", "mBeaconManager is null");
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "unregisterTv", "mTvControlManager is null");
        } else {
            service.beaconManager.getTvControlManager().unregisterTv(tvDeviceId);
        }
    }

    @Override
    public final void unregisterTvWithCode(String tvDeviceID, int fml_ver) {
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "unregisterTv", "mBeaconManager is null");
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "unregisterTv", "mTvControlManager is null");
        } else {
            service.beaconManager.getTvControlManager().unregisterTvWithCode(tvDeviceID, fml_ver);
        }
    }

    @Override
    public final void updateTv(String deviceID, String surveyID) {
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTv", "mBeaconManager is null");
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            service.beaconManager.getTvControlManager().updateTv(deviceID, surveyID);
        }
    }

    @Override
    public final void registerTv(String deviceName, String deviceIP, String deviceID, boolean activation) {
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTv", "mBeaconManager is null");
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            // The fifth argument is always false from this entry point.
            service.beaconManager.getTvControlManager().registerTv(deviceName, deviceIP, deviceID, activation, false);
        }
    }

    @Override
    public final List getRegisteredTvList() {
        BeaconLog.logInfo(service.tag, "getRegisteredTvList()", "--");
        if (service.beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "getRegisteredTvList", "mBeaconManager is null");
            return new ArrayList();
        } else if (service.beaconManager.getTvControlManager() == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
            return new ArrayList();
        } else {
            return service.beaconManager.getTvControlManager().getRegisteredTvList();
        }
    }
}
