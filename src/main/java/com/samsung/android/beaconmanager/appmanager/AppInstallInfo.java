/*
 * Holds the package id, package name, app name and scan type of one app, with the install packet
 * number starting at -1.
 */
package com.samsung.android.beaconmanager.appmanager;

public class AppInstallInfo {
    int mPkgId;
    String mPkgName;
    String mAppName;
    int mScanType;
    int mAppInstallPacketNum;

    public AppInstallInfo(int id, String pkgName, String appName, int scanType) {
        mPkgId = id;
        mPkgName = pkgName;
        mAppName = appName;
        mScanType = scanType;
        mAppInstallPacketNum = -1;
    }

}
