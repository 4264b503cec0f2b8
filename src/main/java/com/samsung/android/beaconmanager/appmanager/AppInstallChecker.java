package com.samsung.android.beaconmanager.appmanager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.samsung.android.beaconmanager.util.BeaconLog;

import java.util.HashSet;

/**
 * Install checks for the apps in AppCatalog, and the devices whose setup prompt was already shown
 * (cleared when the screen turns on).
 */
public final class AppInstallChecker {
    private static final String TAG = "AppInstallChecker";
    public static final HashSet<String> shownDevices = new HashSet<String>();

    public static boolean isInstalled(Context context, AppEntry entry) {
        return isAppInstalled(context, entry.packageName, entry.mVersionCode);
    }

    /**
     * True when the package is installed; a lower installed version is only logged.
     */
    public static boolean isAppInstalled(Context context, String packageName, int versionCode) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.versionCode < versionCode) {
                BeaconLog.logWarningMessage(TAG, "isAppInstalled", "installed - but version " + packageInfo.versionCode + "<" + versionCode);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            BeaconLog.logWarningMessage(TAG, "isAppInstalled", "Not installed - " + packageName);
            return false;
        }
    }

    /**
     * Opens the app's store page; newTask is needed when the caller is not an activity.
     */
    public static void requestInstall(Context context, String packageName, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logWarningWithThrowable(TAG, "requestInstall", "ActivityNotFoundException", e);
        }
    }
}
