/*
 * Handler that turns message code 1 into a call to the owning AppControlManager's
 * checkDiscoveryOption, so that re-check runs on the handler's thread; every other code is logged
 * and ignored.
 */
package com.samsung.android.beaconmanager;

import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class AppControlHandler extends Handler {
    final AppControlManager owner;
    AppControlHandler(AppControlManager appControlManager){
        owner = appControlManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        BeaconLog.logInfo("AppControlManager", "mAppControlHandler", "handleMessage msg what :"+msg.what);

        switch (msg.what) {
            case 1: {
                owner.checkDiscoveryOption();
                break;
            }
            default:
                break;
        }
    }
}
