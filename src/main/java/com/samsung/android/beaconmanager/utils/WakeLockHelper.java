/*
 * Wraps one partial wake lock, created in the constructor and tagged with the caller's name, so
 * the CPU can be kept running with the screen off for a bounded time.
 */
package com.samsung.android.beaconmanager.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockHelper {
    private static final String TAG = "WakeLockHelper";

    private PowerManager.WakeLock mWakelock = null;
    private String mTag=null;
    private Context mContext = null;

    public WakeLockHelper(Context context, String tag){
        mContext = context;
        mTag  = tag;
        DLog.d(TAG, mTag + "::" + "WakeLockHelper", "");

        PowerManager pwrmanager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mWakelock = pwrmanager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
    }

    public void aquire(long timeout){
        DLog.d(TAG, mTag + "::" +"aquire", "timeout : " + timeout);
        // The timeout releases the lock automatically after that many milliseconds even if release
        // is never called.
        mWakelock.acquire(timeout);
    }
    
    public  void release(){
        DLog.d(TAG, mTag + "::" +"release", "");
        // Checking isHeld first avoids the runtime exception a reference-counted wake lock throws
        // when released more often than acquired, for example after its timeout expired.
        if(mWakelock.isHeld())
            mWakelock.release();
    }
}
