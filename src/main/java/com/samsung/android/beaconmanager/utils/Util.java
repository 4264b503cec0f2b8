/*
 * Static helpers shared across the beacon manager: hex conversion between byte arrays and strings,
 * reads of system, secure and global settings (scanning switch, setup completion, airplane mode,
 * device name), checks of the foreground task, process, screen and home launcher,
 * installed-package and feature lookups, and two survey-logging broadcasts. The methods keep no
 * per-call state; the only shared field is the cached survey-mode flag, which both broadcast
 * methods fill on first use and then reuse. isBGScanCondition and sendBroadCastforAppStatusLogging
 * both read the scanning switch through getFromDb, so they agree on what counts as enabled.
 */
package com.samsung.android.beaconmanager.utils;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.samsung.android.beaconmanager.appmanager.AppInfo;
import com.samsung.android.feature.FloatingFeature;

import java.util.List;
import java.util.StringTokenizer;

public class Util {
    private static final String TAG = "Util";

    public static int DISABLED = 0;
    public static int ENABLED = 1;

    /**
     * Cached survey-mode feature flag: -1 means not yet read, 1 enabled, 0 disabled. Both
     * broadcast methods read the feature on their first call and skip the lookup afterwards, so a
     * later change of the feature is not seen while this static value lives.
     */
    private static int mLogFloatingFeature = -1;

    /**
     * Settings.System key of the nearby-scanning switch, read by isBGScanCondition and by the
     * app-status survey.
     */
    public static String KEY_SCANNING_STATE = "nearby_scanning_enabled";

    /**
     * Encodes each byte as two lowercase hex digits, high nibble first; null gives null and an
     * empty array gives an empty string. Masking before the shift keeps sign extension out, so
     * byte -93 (0xA3) gives (0xA0 >> 4) = 10 and 3, producing "a3".
     */
    public static String byteToString(byte[] buf){
        if(buf == null) {
            return null;
        }

        final String DIGITS = "0123456789abcdef";

        StringBuilder hex = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            hex.append(DIGITS.charAt((b & 0xF0) >> 4)).append(DIGITS.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    /**
     * Inverse of byteToString: reads the text two characters at a time as base-16 values. "a3ff"
     * gives two bytes, 0xA3 and 0xFF, stored as -93 and -1 after the narrowing cast. Null or empty
     * text gives null, with odd length the last character is dropped, and any non-hex pair throws
     * NumberFormatException from parseInt.
     */
    public static byte[] stringToByte(String text){
        byte[] buf;
        if( text == null || text.length() ==0)
            return null;

        buf = new byte[text.length() /2];
        for(int i=0; i< buf.length; i++){
            buf[i] = (byte)Integer.parseInt(text.substring(i*2, i*2+2), 16);
        }
        return buf;
    }

    /**
     * Reads an integer from Settings.System and reports true only when it equals exactly 1; any
     * other number, such as 2, gives false. A missing setting is logged as a warning and also
     * yields false, so callers cannot tell unset from off.
     */
    public static boolean getFromDb(ContentResolver cr, String column) {
        boolean retVal = false;
        try {
            retVal = Settings.System.getInt(cr, column) == 1;
        } catch (Settings.SettingNotFoundException e) {
            DLog.w(TAG, "getFromDb", "SettingNotFoundException - try to init it" ,e);
        }
        return retVal;
    }

    /**
     * True only when a context is given and the nearby-scanning switch reads 1; a null context
     * gives false without logging.
     */
    public static boolean isBGScanCondition(Context mContext) {
        if(mContext != null) {

            boolean BGEnabled = getFromDb(mContext.getContentResolver(), KEY_SCANNING_STATE);

            if(BGEnabled) {
                return true;
            }else {
                DLog.d(TAG, "isBGScanCondition", "Setting not enabled");
            }


        }
        return false;
    }

    /**
     * Reads the secure user_setup_complete value and is true only when it is 1. A null context or
     * a missing setting, whose stack trace is printed, both give false.
     */
    public static boolean isSetupWizardFinishied(Context mContext) {
        if(mContext != null) {
            try {
                int setupwizard = Settings.Secure.getInt(mContext.getContentResolver(), "user_setup_complete");

                if(setupwizard == 1) {
                    return true;
                }else {
                    DLog.d(TAG, "isSetupWizardFinishied", "setupwizard not completed");
                }

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isAirplaneModeOn(Context mContext) {
        if (mContext != null) {
            // The default 0 makes an absent setting count as airplane mode off.
            int airplanemode = Settings.Global.getInt(
                    mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

            if (airplanemode == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps an '&'-separated list of search method names, matched case-insensitively, to one code.
     * Spaces are removed first, so "RSSI & sound" becomes the tokens "RSSI" and "sound" and the
     * result is 2. Unrecognised tokens leave the code unchanged, so an empty string or one with no
     * known name gives 0; str must not be null, since its length is read first.
     */
    public static int ConvertAdditinalSearchMethod(String str) {

        if (str.length() < 0) {
            return 0;
        }

        String tmpStr = null;

        str = str.replaceAll(" ", "");
        int method = 0;
        StringTokenizer stk = new StringTokenizer(str, "&");

        // 1 = RSSI, 2 = sound, 4 = contact point; the last matching token wins
        while (stk.hasMoreTokens()) {
            tmpStr = stk.nextToken();

            if ("RSSI".equalsIgnoreCase(tmpStr)) {
                method = 1;
            } else if ("SOUND".equalsIgnoreCase(tmpStr)) {
                method = 2;
            } else if ("CONTACT".equalsIgnoreCase(tmpStr)) {
                method = 4;
            }
        }

        return method;
    }

    /**
     * Returns the class name of the top activity of the first entry from getRunningTasks, asking
     * for at most three tasks. Any exception, such as one from an empty list, is logged and leaves
     * the result as "unknown".
     */
    public static String getTopActivityName(Context context) {
        String name = "unknown";
        ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityMgr != null) {
            try {
                name = activityMgr.getRunningTasks(3).get(0).topActivity.getClassName();
            } catch (Exception e) {
                DLog.d(TAG, "getTopActivityName", "exception : " + e);
            }
        }

        return name;
    }

    /**
     * Returns the name of the first process in getRunningAppProcesses, treated as the top one; any
     * exception, including one from a null or empty list, is logged and the result stays
     * "unknown".
     */
    public static String getTopProcessName(Context context) {
        String proccessName = "unknown";

        ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityMgr != null) {
            try {
                proccessName = activityMgr.getRunningAppProcesses().get(0).processName;
            } catch (Exception e) {
                DLog.d(TAG, "getTopProcessName", "exception : " + e);
            }
        }

        return proccessName;
    }

    /**
     * Looks up the user-visible device name in Settings.System, then Settings.Global, then falls
     * back to Build.MODEL and, if that is null, to a fixed default string, so the result is never
     * null.
     */
    public static String getDeviceName(Context context) {
        String name = Settings.System.getString(context.getContentResolver(), "device_name");
        if (name == null) {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        }
        if (name == null) {
            if (Build.MODEL != null) {
                name = Build.MODEL;
            } else {
                name = "Samsung Mobile";
            }
        }
        return name;
    }

    /**
     * Decides whether the home screen is in front by comparing the top process name from
     * getTopProcessName with the package name of every activity that handles the MAIN/HOME intent.
     * Only an exact string match counts, so a launcher whose process name carries a suffix after
     * its package name does not match.
     */
    public static boolean checkHomeScreen(Context context) {
        String topProcess = getTopProcessName(context);
        DLog.d(TAG, "checkHomeScreenByProcess", "topProcess = " + topProcess);

        if (topProcess != null) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);

            PackageManager pkgmanager = context.getPackageManager();
            List<ResolveInfo> launcher = pkgmanager.queryIntentActivities(homeIntent, 0);
            if (launcher != null) {
                int launcherSize = launcher.size();
                for (int i = 0; i < launcherSize; ++i) {
                    ResolveInfo ri = launcher.get(i);
                    String launcherPkgName = ri.activityInfo.packageName;
                    if (topProcess.equals(launcherPkgName)) {
                        DLog.i(TAG, "checkHomeScreenByProcess", "this is home screen process! : " + launcherPkgName);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports PowerManager.isInteractive(); a null context or a missing power service gives false.
     */
    public static boolean isScreenOn(Context context) {
        if (context != null) {
            PowerManager powerMgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerMgr != null) {
                return powerMgr.isInteractive();
            }
        }
        return false;
    }

    /**
     * Sends a feature-usage survey broadcast only when the survey-mode feature is enabled and a
     * context is given. The app's own version code picks the format: 30 or higher sends feature
     * and extra unchanged, while below 30 only two known events are translated and everything else
     * is dropped silently.
     */
    public static void sendBroadCastforLogging(Context context, String feature, String extra) {

        if (mLogFloatingFeature == -1) {
            mLogFloatingFeature = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE") ? 1 : 0;
        }

        if (mLogFloatingFeature == 0) {
            DLog.d(TAG, "sendBroadCastforLogging", "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE is false");
            return;
        }
        else if (context == null) {
            DLog.e(TAG, "sendBroadCastforLogging", "context is null");
            return;
        }

        // Stays 30 when the package cannot be found or has no info, so the newer format is used by
        // default.
        int verSion = 30;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            verSion = pi == null ? 30 : pi.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        ContentValues cv = new ContentValues();

        if (verSion >= 30) { // Version code for BeaconManager is 30~
            cv.put("app_id", "com.samsung.android.beaconmanager");
        } else {
            // Older format: for example feature "TVRG" with extra "Register TV" is rewritten to
            // feature "CONN" and extra "Quick Connect_RegisterTV"; a TVSU or TVRG event with any
            // other extra, and any other feature, returns without sending.
            cv.put("app_id", "com.samsung.android.sconnect");
            if ("TVSU".equals(feature)) {
                feature = "CONN";
                if ("TV OOBE Setup accepted".equals(extra)) {
                    extra = "TV OOBE popup_OK";
                } else if ("TV OOBE Setup rejected".equals(extra)) {
                    extra = "TV OOBE popup_CANCEL";
                } else {
                    return;
                }
            } else if ("TVRG".equals(feature)) {
                feature = "CONN";
                if ("Register TV".equals(extra)) {
                    extra = "Quick Connect_RegisterTV";
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        cv.put("feature", feature);
        // A null extra is left out of the payload rather than stored.
        if (extra != null) {
            cv.put("extra", extra);
        }
        DLog.d(TAG, "sendBroadCastforLogging", "verSion: " + verSion + "  feature: " + feature + "  extra: " + extra);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
        broadcastIntent.putExtra("data", cv);
        // The explicit package limits delivery to receivers in that one package.
        broadcastIntent.setPackage("com.samsung.android.providers.context");
        context.sendBroadcast(broadcastIntent);

    }

    /**
     * Reports whether nearby scanning is switched on, as value 1000 for on and 0 for off, behind
     * the same survey-mode and null-context guards and the same cached flag as
     * sendBroadCastforLogging.
     */
    public static void sendBroadCastforAppStatusLogging(Context context) {

        if (mLogFloatingFeature == -1) {
            mLogFloatingFeature = FloatingFeature.getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE") ? 1 : 0;
        }

        if (mLogFloatingFeature == 0) {
            DLog.d(TAG, "sendBroadCastforAppStatusLogging", "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE is false");
            return;
        }
        else if (context == null) {
            DLog.e(TAG, "sendBroadCastforAppStatusLogging", "context is null");
            return;
        }

        boolean AppEnabled = Util.getFromDb(context.getContentResolver(), KEY_SCANNING_STATE);

        ContentValues cv = new ContentValues();
        cv.put("app_id", "com.android.settings");
        cv.put("feature", "STNS");
        if (AppEnabled) {
            cv.put("value", 1000);
        } else {
            cv.put("value", 0);
        }
        DLog.d(TAG, "sendBroadCastforAppStatusLogging", "AppON: " + AppEnabled);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.samsung.android.providers.context.log.action.REPORT_APP_STATUS_SURVEY");
        broadcastIntent.putExtra("data", cv);
        broadcastIntent.setPackage("com.samsung.android.providers.context");
        context.sendBroadcast(broadcastIntent);

    }

    /**
     * True only when the package manager lists the wfd_support system feature; a null context, a
     * null package manager or any exception gives false after logging an error.
     */
    public static boolean isSupportWFD(Context context) {
        boolean issupportwfd = false;
        try {
            if (context == null) {
                DLog.e(TAG, "isSupportWFD", "context is null");
            } else {
                PackageManager pm = context.getPackageManager();
                if (pm == null) {
                    DLog.e(TAG, "isSupportWFD", "pm is null");
                } else {
                    issupportwfd = pm.hasSystemFeature("com.sec.feature.wfd_support");
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, "isSupportWFD", "" + e);
        }
        return issupportwfd;
    }

    /**
     * Delegates with the AppInfo's package name and version code; ai must not be null.
     */
    public static boolean isAppInstalled(Context context, AppInfo ai) {
        return isAppInstalled(context, ai.mPackageName, ai.mVersionCode);
    }


    /**
     * Check if the application is installed on the device; a lower installed version is only logged as a warning
     */
    public static boolean isAppInstalled(Context context,String packageName, int versionCode) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which is the only path that returns
            // false.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            int installedVersionCode =  packageInfo.versionCode;
            if(installedVersionCode >= versionCode){
                return true;
            }else {
                DLog.w(TAG, "isAppInstalled", " installed -  But version  " + installedVersionCode + ">=" + versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DLog.w(TAG, "isAppInstalled", "Not installed - " + packageName);
            return false;
        }
        // Reached only after the version warning, since an equal or newer version returns earlier
        // without this log.
        DLog.i(TAG, "isAppInstalled", "Installed - " + packageName);
        return true;
    }

}
