/*
 * Holds one scan request: a manager type, filter and mask strings for screen-on and screen-off
 * scanning, a scan interval, and the listener for received packets. The constructor derives which
 * screen states the request covers from which filter-mask pairs are present. equals compares
 * requests field by field, so identical registrations match.
 */
package com.samsung.android.beaconmanager.utils;

import com.samsung.android.beaconmanager.BeaconManager;

public class BLEScanInfo {
    public static final int SCAN_NONE = 0;
    public static final int SCAN_SCREEN_ON = 1;
    public static final int SCAN_SCREEN_OFF = 2;
    public static final int SCAN_ALWAYS = 3;

    private int mManagerType;

    /**
     * Bit set of SCAN_SCREEN_ON and SCAN_SCREEN_OFF. With both pairs present it is 1 | 2 = 3,
     * equal to SCAN_ALWAYS; with neither it stays SCAN_NONE.
     */
    private int mWorkingLcdState;
    private String mScreenOnFilter;
    private String mScreenOnMask;
    private String mScreenOffFilter;
    private String mScreenOffMask;
    private int mScanInterval;
    private BeaconManager.IPacketReceivedListener mCallback;


    public BLEScanInfo(int type, String ScreenOnFilter, String ScreenOnmask, String ScreenOffFilter, String ScreenOffmask,
            BeaconManager.IPacketReceivedListener callback, int lcdOninterval) {

        mManagerType = type;

        mScreenOnFilter = ScreenOnFilter;
        mScreenOnMask = ScreenOnmask;
        mScreenOffFilter = ScreenOffFilter;
        mScreenOffMask = ScreenOffmask;


        mWorkingLcdState = 0;
        mScanInterval = lcdOninterval;

        // A screen state counts only when both its filter and its mask are non-null. The mask is
        // read from the field just assigned, which holds the same value as the parameter.
        if (ScreenOnFilter != null && mScreenOnMask != null) {
            mWorkingLcdState |= SCAN_SCREEN_ON;
        }
        if (ScreenOffFilter != null && mScreenOffMask != null) {
            mWorkingLcdState |= SCAN_SCREEN_OFF;
        }

        mCallback = callback;
    }


    public int getManagerType() {
        return mManagerType;
    }

    public String getScreenOnFilter() {
        return mScreenOnFilter;
    }

    public String getScreenOnMask() {
        return mScreenOnMask;
    }

    public String getScreenOffFilter() {
        return mScreenOffFilter;
    }

    public String getScreenOffMask() {
        return mScreenOffMask;
    }

    public int getScanInterval() {
        return mScanInterval;
    }

    public int getWorkingLcdState() {
        return mWorkingLcdState;
    }


    public BeaconManager.IPacketReceivedListener getCallback() {
        return mCallback;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BLEScanInfo)) {
            return false;
        }
        boolean ret = true;
        BLEScanInfo src = (BLEScanInfo) o;
        if (mManagerType != src.mManagerType) {
            ret = false;
        }
        if (mScreenOnFilter == null ? src.mScreenOnFilter != null : !mScreenOnFilter.equals(src.mScreenOnFilter)) {
            ret = false;
        }
        if (mScreenOnMask == null ? src.mScreenOnMask != null : !mScreenOnMask.equals(src.mScreenOnMask)) {
            ret = false;
        }
        if (mScreenOffFilter == null ? src.mScreenOffFilter != null : !mScreenOffFilter.equals(src.mScreenOffFilter)) {
            ret = false;
        }
        if (mScreenOffMask == null ? src.mScreenOffMask != null : !mScreenOffMask.equals(src.mScreenOffMask)) {
            ret = false;
        }
        if (mCallback != src.mCallback) {
            ret = false;
        }
        if (mScanInterval != src.mScanInterval) {
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        if (DLog.DEBUG) {
            return ("Manager Type = " + mManagerType + ", On Filter = " + mScreenOnFilter + ", On MASK = " + mScreenOnMask + ", Off filter = "
                    + mScreenOffFilter + ", Off MASK = " + mScreenOffMask + ", Interval type = " + mScanInterval + ", working state = "
                    + mWorkingLcdState);
        } else {
            return ("Manager Type = " + mManagerType + ", Interval type = " + mScanInterval + ", working state = " + mWorkingLcdState);
        }
    }

}
