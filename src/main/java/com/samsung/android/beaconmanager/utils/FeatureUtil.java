/*
 * Answers device capability questions (offloaded BLE scan filtering, BLE advertising, a China
 * country code, a tablet build, and this package's version code) and caches each answer in a
 * static int. Each cache starts at -1 for unknown, then holds 1 for true or 0 for false, or the
 * version code. The platform is therefore queried once per process, unless a failure leaves the
 * value at -1 so the next call asks again.
 */
package com.samsung.android.beaconmanager.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemProperties;

public class FeatureUtil {
    private static final String TAG = "FeatureUtil";

    private static int isBleScanFilterSupported = -1;
    private static int mIsTablet = -1;
    private static int mVersion = -1;
    private static int mIsSupportAdv = -1;
    private static int mIsCHNDevice = -1;
    public static final int VERSION_CODE_20 = 20;

    public static boolean isBleScanFilterSupported() {
        if (isBleScanFilterSupported == -1) {
            try {
                // getDefaultAdapter returns null on a device without Bluetooth. The resulting
                // NullPointerException returns false without caching, so a later call tries again,
                // while a missing method (NoSuchMethodError) is cached as unsupported.
                boolean isoffloading = BluetoothAdapter.getDefaultAdapter().isOffloadedFilteringSupported();
                if (isoffloading) {
                    DLog.i(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : enabled");
                    isBleScanFilterSupported = 1;
                } else {
                    DLog.i(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : disabled");
                    isBleScanFilterSupported = 0;
                }
            } catch (NoSuchMethodError e) {
                DLog.i(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : NoSuchMethodError");
                isBleScanFilterSupported = 0;
            } catch (NullPointerException e) {
                DLog.e(TAG, "isBleScanFilterSupported", "NullPointerException");
                return false;
            }
        }

        return isBleScanFilterSupported == 1 ? true : false;
    }

    public static boolean isCHNDevice() {
        if (mIsCHNDevice == -1) {
            String country_code = SystemProperties.get("ro.csc.country_code");
            // The match ignores case, so "china" also counts.
            if ("CHINA".equalsIgnoreCase(country_code)) {
                mIsCHNDevice = 1;
            } else {
                mIsCHNDevice = 0;
            }
        }
        return mIsCHNDevice == 1 ? true : false;
    }

    public static boolean isSupportAdvertise() {
        if (mIsSupportAdv == -1) {
            try {
                // Multi-advertisement support is checked first; otherwise a non-null single
                // advertiser also counts as support.
                if (BluetoothAdapter.getDefaultAdapter().isMultipleAdvertisementSupported()) {
                    DLog.i(TAG, "isSupportAdvertise", "multi");
                    mIsSupportAdv = 1;
                } else if (BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiserForSingle() != null) {
                    DLog.i(TAG, "isSupportAdvertise", "single");
                    mIsSupportAdv = 1;
                } else {
                    DLog.i(TAG, "isSupportAdvertise", "not support");
                    mIsSupportAdv = 0;
                }
            } catch (NullPointerException e) {
                DLog.e(TAG, "isSupportAdvertise", "NullPointerException");
                return false;
            }
        }
        return mIsSupportAdv == 1 ? true : false;
    }

    /**
     * If the package lookup fails, mVersion stays -1, so -1 is returned and the lookup is retried
     * on the next call.
     */
    public static int getVersion(Context context) {
        if (mVersion == -1) {
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                mVersion = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                DLog.w(TAG, "getVersion", "NameNotFoundException - try to init it", e);
            }
        }
        return mVersion;
    }

    public static boolean isTablet(Context context) {
        // The context is only checked for null. The answer comes from whether the
        // ro.build.characteristics property contains "tablet".
        if (context == null) {
            return false;
        }

        if (mIsTablet == -1) {
            String devicetype = SystemProperties.get("ro.build.characteristics");
            if (devicetype != null && devicetype.contains("tablet")) {
                mIsTablet = 1;
            } else {
                mIsTablet = 0;
            }
        }
        return (mIsTablet == 1) ? true : false;
    }
}
