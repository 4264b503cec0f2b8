/*
 * Keeps AppControlManager's candidate list in step with package installs and removals: an added
 * package may drop its entries and a removed one may restore them. When either call reports a
 * change, message 1 goes to the owner's handler. checkDiscoveryOption then runs on that handler's
 * thread, not inside onReceive.
 */
package com.samsung.android.beaconmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.beaconmanager.util.BeaconLog;

final class PackageChangeReceiver extends BroadcastReceiver {
    final AppControlManager owner;

    PackageChangeReceiver(AppControlManager appControlManager){
        owner = appControlManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BeaconLog.logWarningMessage("AppControlManager", "mPackageReceiver", ""+intent);

        String intentAction = intent.getAction();
        String packageName = null;
        boolean updated = false;
        if (intentAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // The package name is the scheme-specific part of the package: data URI.
            packageName = intent.getData().getSchemeSpecificPart();
            updated = owner.removeAppOnList(packageName);
        } else if (intentAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
            packageName = intent.getData().getSchemeSpecificPart();
            BeaconLog.logDebug("AppControlManager", "mPackageReceiver", "ACTION_PACKAGE_REMOVED "+packageName);
            updated = owner.addAppOnList(packageName);
        }

        if (updated){
            // re-check the discovery option
            owner.appHandler.sendEmptyMessage(1);
        }
    }
}
