/*
 * Implements the binder service by forwarding each TV request to the TvControlManager of the
 * service's current BeaconManager. Every method uses the same guard: a missing BeaconManager logs
 * an error, a missing TV manager logs at info level, and in both cases the call is dropped.
 * Otherwise the arguments pass through unchanged. On either miss, getRegisteredTvList returns a
 * new empty list instead, so a binder client gets an empty list rather than nothing from those
 * paths.
 */
package com.samsung.android.beaconmanager;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.library.beaconmanager.IBleProxyTvCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Binder entry points, which can run on binder threads. Each call reads beaconManager and its
 * TV manager once, since terminate nulls them while the service is still bound.
 */
final class BleProxyServiceStub extends com.samsung.android.library.beaconmanager.IBleProxyService$Stub {
    /**
     * Owning service, whose beaconManager field supplies the target and whose tag field supplies
     * the log tag for every message here.
     */
    final BeaconService service;

    BleProxyServiceStub(BeaconService service) {
        this.service = service;
    }

    /**
     * Drops the TV manager's intent proxy. A dropped call gives the binder client no signal, since
     * the method returns nothing.
     */
    @Override
    public final void unregisterTvCallback() {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTvCallback", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            tvControlManager.unregisterIntentProxy();
        }
    }

    /**
     * Passes the callback, the persistable value and the restiction list to registerIntentProxy as
     * received, without checking any of them.
     */
    @Override
    public final void registerTvCallback(IBleProxyTvCallback cb, int persistable, List restiction) {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTvCallback", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            tvControlManager.registerIntentProxy(cb, persistable, restiction);
        }
    }

    /**
     * Removes one TV by device id. The id is not checked here, so how it is handled rests with the
     * TV manager.
     */
    @Override
    public final void unregisterTv(String tvDeviceId) {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "unregisterTv", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "unregisterTv", "mTvControlManager is null");
        } else {
            tvControlManager.unregisterTv(tvDeviceId);
        }
    }

    /**
     * Works like unregisterTv, but also passes fml_ver through to the TV manager unchanged.
     */
    @Override
    public final void unregisterTvWithCode(String tvDeviceID, int fml_ver) {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "unregisterTv", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "unregisterTv", "mTvControlManager is null");
        } else {
            tvControlManager.unregisterTvWithCode(tvDeviceID, fml_ver);
        }
    }

    /**
     * Forwards the device id and survey id to the TV manager's updateTv unchanged, with no check
     * on either.
     */
    @Override
    public final void updateTv(String deviceID, String surveyID) {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTv", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            tvControlManager.updateTv(deviceID, surveyID);
        }
    }

    /**
     * Always passes false as the fifth argument of registerTv, so binder clients cannot set that
     * argument.
     */
    @Override
    public final void registerTv(String deviceName, String deviceIP, String deviceID, boolean activation) {
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "registerTv", "mBeaconManager is null");
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
        } else {
            tvControlManager.registerTv(deviceName, deviceIP, deviceID, activation, false);
        }
    }

    /**
     * Logs every call at info level before the guard, unlike the other methods, and on success
     * returns the TV manager's list as given.
     */
    @Override
    public final List getRegisteredTvList() {
        BeaconLog.logInfo(service.tag, "getRegisteredTvList()", "--");
        BeaconManager beaconManager = service.beaconManager;
        TvControlManager tvControlManager = (beaconManager != null) ? beaconManager.getTvControlManager() : null;
        if (beaconManager == null) {
            BeaconLog.logErrorMessage(service.tag, "getRegisteredTvList", "mBeaconManager is null");
            return new ArrayList();
        } else if (tvControlManager == null) {
            BeaconLog.logInfo(service.tag, "registerTvCallback", "mTvControlManager is null");
            return new ArrayList();
        } else {
            return tvControlManager.getRegisteredTvList();
        }
    }
}
