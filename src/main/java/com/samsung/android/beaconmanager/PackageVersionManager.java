/*
 * Decides whether the Easy Setup package needs updating and, if so, installs a copy of it that
 * ships in this app's assets. syncPackageVersion compares the installed version codes of the
 * beacon manager and Easy Setup packages. If the beacon manager's code is higher, it starts this
 * IntentService with an install action. On the worker thread, onHandleIntent passes the file name
 * to installApk. installApk copies the asset into the app's data directory, makes the file
 * readable by all and hands it to PackageManager.installPackage. EzSetupInstallObserver deletes
 * that copy once the installer reports back.
 */
package com.samsung.android.beaconmanager;

import android.app.IntentService;
import android.app.PackageInstallObserver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.samsung.android.beaconmanager.utils.DLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PackageVersionManager extends IntentService {

    private static final String TAG = "PackageVersionManager";

    public static final String PACKAGE_NAME_EASY_SETUP = "com.samsung.android.easysetup";
    public static final String PACKAGE_NAME_BEACON_MANAGER = "com.samsung.android.beaconmanager";

    private static final String FILE_NAME_EASY_SETUP = "EasySetup.apk";
    private static final String ACTION_INSTALL_APK = "com.samsung.android.beaconmanager.INSTALL_APK";
    private static final String EXTRA_FILE_NAME = "FILE_NAME";

    /**
     * Does nothing for a null context. If either package is not installed, getPackageInfo throws
     * NameNotFoundException and the method ends after logging. Example: beacon manager 5 and Easy
     * Setup 3 starts an install; 3 and 3, or 3 and 5, does nothing.
     */
    public static void syncPackageVersion(Context context) {
        if (null != context) {
            try {
                PackageInfo bcPackInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME_BEACON_MANAGER,
                        PackageManager.GET_SERVICES);
                PackageInfo ezPackInfo = context.getPackageManager().getPackageInfo(PACKAGE_NAME_EASY_SETUP,
                        PackageManager.GET_SERVICES);
                if (null != bcPackInfo && null != ezPackInfo) {
                    DLog.s(TAG, "syncPackageVersion", "bc:" + bcPackInfo.versionCode + ", ez:"
                            + ezPackInfo.versionCode);
                    if (bcPackInfo.versionCode > ezPackInfo.versionCode) {
                        DLog.d(TAG, "syncPackageVersion", "update ezsetup");
                        startActionInstallApk(context, FILE_NAME_EASY_SETUP);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                DLog.d(TAG, "syncPackageVersion", "not foundcw");
            }
        }

    }

    /**
     * The explicit intent targets this service, so the install runs on the IntentService worker
     * thread rather than on the caller's thread.
     */
    private static void startActionInstallApk(Context context, String fileName) {
        Intent intent = new Intent(context, PackageVersionManager.class);
        intent.setAction(ACTION_INSTALL_APK);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        context.startService(intent);
    }

    /**
     * IntentService needs a public no-argument constructor so the system can create it; the name
     * given to super names the worker thread.
     */
    public PackageVersionManager() {
        super(TAG);
        DLog.d(TAG, "PackageVersionManager", "create");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {
            String action = intent.getAction();
            DLog.d(TAG, "onHandleIntent", action);

            // Intents with any other action, or with no action, are ignored.
            if (ACTION_INSTALL_APK.equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                installApk(fileName);
            }
        }
    }

    private void installApk(String fileName) {

        DLog.v(TAG, "installApk", fileName);
        // Returns early when the intent carried no FILE_NAME extra.
        if (null == fileName) {
            return;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        // The asset name is reused as the destination file name in the app's data directory;
        // FileOutputStream overwrites any earlier copy.
        File apkfile = new File(getApplicationContext().getApplicationInfo().dataDir + "/" + fileName);

        try {
            is = getAssets().open(fileName);
            fos = new FileOutputStream(apkfile);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; only readN bytes
            // of each chunk are written.
            byte[] buf = new byte[1024];
            int readN = 0;
            while ((readN = is.read(buf)) != -1) {
                fos.write(buf, 0, readN);
            }
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "installApk", "FileNotFoundException");
            DLog.s(TAG, "installApk", "FileNotFoundException:" + apkfile.getPath());
            // The finally block still closes both streams before this return.
            return;
        } catch (IOException e) {
            // A copy cut short is deleted, so no truncated APK reaches the installer.
            DLog.w(TAG, "installApk", "IOException", e);
            apkfile.delete();
            return;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                DLog.w(TAG, "installApk", "fos.close() - IOException", e1);
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
                DLog.w(TAG, "installApk", "is.close() - IOException", e1);
            }
        }

        // setReadable(true, false) grants read access to every user, not just the owner, so a
        // process other than this app can open the file in the private data directory. If it
        // fails, or the file is missing, no install is attempted.
        if (!apkfile.exists() || !apkfile.setReadable(true, false)) {
            DLog.e(TAG, "installApk", "apk not exists");
            return;
        }
        DLog.e(TAG, "installApk", "apk setReadable");

        Uri uri = Uri.fromFile(apkfile);
        PackageInstallObserver PackageObserver = new EzSetupInstallObserver();
        // The install runs asynchronously; its result comes back only through the observer, and
        // the flags value is passed through unchanged.
        getPackageManager().installPackage(uri, PackageObserver, 130, getPackageName());
    }

    /**
     * Deletes the Easy Setup copy after every result, whether success or failure, and then defers
     * to the base class.
     */
    private class EzSetupInstallObserver extends PackageInstallObserver {
        @Override
        public void onPackageInstalled(String basePackageName, int returnCode, String msg, Bundle extras) {
            DLog.i(TAG, "myPackageInstallObserver", basePackageName + " [returnCode]" + returnCode);
            try {
                File apkFile = new File(getApplicationContext().getApplicationInfo().dataDir + "/"
                        + FILE_NAME_EASY_SETUP);
                if (apkFile.exists()) {
                    DLog.i(TAG, "myPackageInstallObserver", "apk exists");
                    if (apkFile.delete()) {
                        DLog.i(TAG, "myPackageInstallObserver", "apk deleted");
                    }
                }
            } catch (Exception e) {
                DLog.e(TAG, "myPackageInstallObserver", e.toString());
            }
            super.onPackageInstalled(basePackageName, returnCode, msg, extras);
        }
    }
}
