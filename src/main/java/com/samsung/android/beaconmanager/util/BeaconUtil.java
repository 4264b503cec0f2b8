/*
 * Static helpers for the beacon service: hex and byte conversion, feature-flag parsing,
 * usage-survey broadcasts, and queries of device state such as airplane mode, the quick-connect
 * setting, the screen, the foreground app and the device name. isBackgroundScanAllowed combines
 * the quick-connect system setting with a cached airplane-mode flag. That flag is read from global
 * settings on first use, and afterwards it changes only when updateAirplaneModeStatus is called.
 * The survey-mode flag is also read once and kept. getTopActivityName, getDeviceName and the two
 * foreground checks need a non-null context.
 */
package com.samsung.android.beaconmanager.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.samsung.android.feature.FloatingFeature;

import java.util.List;
import java.util.StringTokenizer;

public final class BeaconUtil {

  private static final String TAG = "Util";
  public static int FLAG_NONE = 0;
  public static int FLAG_ENABLED = 1;
  /**
   * -1 means not yet read; otherwise this holds the airplane_mode_on global setting, where 1 means
   * on.
   */
  private static int airplaneModeStatus = -1;
  /**
   * -1 until sendUsageSurveyLog first runs, then 1 or 0 from the floating-feature flag; it is
   * never re-read.
   */
  private static int surveyModeStatus   = -1;
  public static String quickConnectSettingKey = "quick_connect_allow_connect";

  /**
   * Writes two lowercase digits per byte. Masking before the shift keeps sign extension out, so
   * byte -1 gives "ff" and {0x0a, -1} gives "0aff". Null gives null.
   */
  public static String toHexString(byte[] bytes) {
    if (bytes != null) {
      String s = "0123456789abcdef";
      StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
      for (byte b: bytes) {
        stringBuilder
            .append(s.charAt((b & 0xF0) >> 4))
            .append(s.charAt(b & 0x0F));
      }
      return stringBuilder.toString();
    }
    return null;
  }

  public static void sendUsageSurveyLog(Context context, String feature, String extra) {
    if(surveyModeStatus == -1) {
      surveyModeStatus = FloatingFeature
          .getInstance().getEnableStatus("SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE") ? 1 : 0;
    }
    if(surveyModeStatus == 0) {
      BeaconLog.logDebug(TAG, "sendBroadCastforLogging", "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE is false");
      return;
    } else if (context == null) {
      BeaconLog.logErrorMessage(TAG, "sendBroadCastforLogging", "context is null");
      return;
    }
    // The version defaults to 30 when the package lookup fails, so the newer format is used in
    // that case.
    int verSion = 30;
    PackageInfo packageinfo = null;
    try {
      packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch(PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if(packageinfo != null) {
      verSion = packageinfo.versionCode;
    }
    ContentValues values = new ContentValues();
    // From version 30 on, feature and extra are sent as given. Below 30, only the TVSU and TVRG
    // events with the listed extra texts are renamed to the older CONN form, and every other event
    // returns without sending.
    if(verSion >= 30) {
      values.put("app_id", "com.samsung.android.beaconmanager");
    } else {
      boolean isExcuting = true;
      values.put("app_id", "com.samsung.android.sconnect");
      if("TVSU".equals(feature)) {
        feature = "CONN";
        if("TV OOBE Setup accepted".equals(extra)) {
          extra = "TV OOBE popup_OK";
        } else if("TV OOBE Setup rejected".equals(extra)) {
          extra = "TV OOBE popup_CANCEL";
        } else {
          isExcuting = false;
        }
      } else if("TVRG".equals(feature)) {
        feature = "CONN";
        if("Register TV".equals(extra)) {
          extra = "Quick Connect_RegisterTV";
        } else {
          isExcuting = false;
        }
      } else {
        isExcuting = false;
      }
      if(!isExcuting) {
        return;
      }
    }
    values.put("feature", feature);
    // A null extra leaves the key out of the ContentValues.
    if(extra != null) {
      values.put("extra", extra);
    }
    BeaconLog.logDebug(TAG, "sendBroadCastforLogging", "verSion: "+verSion+"  feature: "+feature+"  extra: "+extra);
    Intent intent = new Intent();
    intent.setAction("com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY");
    intent.putExtra("data", values);
    intent.setPackage("com.samsung.android.providers.context");
    // Because the package is set, only that provider package receives the broadcast.
    context.sendBroadcast(intent);
  }

  /**
   * Reads a system setting as an int and treats only 1 as true, so 0 or 2 give false. A missing
   * setting also counts as false and logs a warning.
   */
  private static boolean getSettingBoolean(ContentResolver cr, String key) {
    boolean result = true;
    try {
      result = Settings.System.getInt(cr, key) == 1;
    } catch (Settings.SettingNotFoundException e) {
      result = false;
      BeaconLog.logWarningWithThrowable(TAG, "getFromDb", "SettingNotFoundException - try to init it", e); // method, functionality, text, Throwable
    }
    return result;
  }

  /**
   * True only when the cached airplane flag is off and the quick-connect setting is 1; a null
   * context gives false. isAirplaneModeOn runs twice, once for the log line and once for the
   * result.
   */
  public static boolean isBackgroundScanAllowed(Context context) {
    if(context != null) {
      ContentResolver cr = context.getContentResolver();
      boolean quickConnectOn = getSettingBoolean(cr, quickConnectSettingKey);
      BeaconLog.logDebug(TAG, "isBGScanCondition", "Airplane/QC:"+isAirplaneModeOn(context)+"/"+quickConnectOn);
      return !isAirplaneModeOn(context) && quickConnectOn;
    }
    return false;
  }

  /**
   * Parses pairs of hex digits in either case, so "0aFF" gives {0x0a, (byte) 0xff}. Null or empty
   * input gives null. With an odd length the last digit is ignored, and a non-hex pair throws
   * NumberFormatException.
   */
  public static byte[] hexToBytes(String rawHex) {
    if (rawHex == null || rawHex.length() == 0)
      return null;
    byte[] retVal = new byte[rawHex.length() / 2];
    for (int i = 0; i < retVal.length; ++i) {
      retVal[i] = (byte) Integer.parseInt(
          rawHex.substring(i * 2, i * 2 + 2), 16);
    }
    return retVal;
  }

  /**
   * Removes spaces, splits on '&' and matches RSSI, SOUND and CONTACT case-insensitively. Each
   * match replaces flags, so the last recognised token wins: "rssi & sound" gives 2, "sound&foo"
   * gives 2 and "" gives 0. str must not be null.
   */
  public static int parseFeatureFlags(String str) {
    int flags = 0;
    if (str.length() >= 0) {
      String replaceString = str.replaceAll(" ", "");
      StringTokenizer tokenizer = new StringTokenizer(replaceString, "&");

      while (tokenizer.hasMoreTokens()) {
        String info = tokenizer.nextToken();
        if ("RSSI".equalsIgnoreCase(info)) {
          flags = 1;
        } else if ("SOUND".equalsIgnoreCase(info)) {
          flags = 2;
        } else if ("CONTACT".equalsIgnoreCase(info)) {
          flags = 4;
        }
      }
    }
    return flags;
  }

  /**
   * Refreshes the cached airplane flag from global settings, with 0 when the setting is unset.
   * Call it when the mode changes, because isAirplaneModeOn otherwise keeps the first value it
   * read. A null context leaves the cache unchanged.
   */
  public static void updateAirplaneModeStatus(Context context) {
    if(context != null) {
      airplaneModeStatus = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0);
      BeaconLog.logDebug(TAG, "updateAirPlaneModeStatus", "mIsAirplaneMode:"+airplaneModeStatus);
    } else {
      BeaconLog.logErrorMessage(TAG, "isAirplaneModeOn", "mContext is null");
    }
  }

  /**
   * Returns the top activity class of the first of up to three running tasks. Any exception, such
   * as one from an empty list, yields "unknown". The context is used before the try, so it must be
   * non-null.
   */
  public static String getTopActivityName(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    if (am != null) {
      try {
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(3);
        ComponentName name = taskInfo.get(0).topActivity;
        String className = name.getClassName();
        return className;
      } catch (Exception e) {
        BeaconLog.logDebug(TAG, "getTopActivityName", "exception : " + e);
      }
    }
    return "unknown";
  }

  /**
   * Tries the device_name system setting, then the global one, then Build.MODEL, then a fixed
   * text.
   */
  public static String getDeviceName(Context context) {
    String deviceName = null;
    deviceName = Settings.System.getString(context.getContentResolver(), "device_name");
    if (deviceName == null) {
      deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
    }
    if (deviceName == null) {
      if (android.os.Build.MODEL != null) {
        deviceName = android.os.Build.MODEL;
      } else {
        deviceName = "Example Mobile";
      }
    }
    return deviceName;
  }

  /**
   * True when at least one account of the sign-in account type is registered.
   */
  public static boolean hasSignInAccount(Context mContext) {
    AccountManager accountManager = AccountManager.get(mContext);
    Account[] accounts = accountManager.getAccountsByType("com.osp.app.signin");
    if (accounts.length > 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Compares the first running process name with the package of each activity that handles the
   * HOME intent. A match therefore needs the launcher's process name to equal its package name.
   * When the process lookup fails, "unknown" is compared instead.
   */
  public static boolean isHomeScreenForeground(Context context) {
    String topProcess = getTopProcessName(context);
    BeaconLog.logDebug(TAG, "checkHomeScreenByProcess", "topProcess = " + topProcess);
    if (topProcess != null) {
      Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      List<ResolveInfo> homeApps = context.getPackageManager().queryIntentActivities(homeIntent, 0);
      if (homeApps != null) {
        int size = homeApps.size();
        for (int i = 0; i < size; ++i) {
          String processHome = homeApps.get(i).activityInfo.packageName;
          BeaconLog.logDebug(TAG, "checkHomeScreenByProcess", (i + 1) + ") " + processHome);
          if (topProcess.equals(processHome)) {
            BeaconLog.logInfo(TAG, "checkHomeScreenByProcess", "this is home screen process!");
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Works like isHomeScreenForeground, except that the quick-connect package being first returns
   * true before the launcher list is queried.
   */
  public static boolean isHomeOrQuickConnectScreen(Context context) {
    String topProcess = getTopProcessName(context);
    BeaconLog.logDebug(TAG, "checkHomeAndQuickConnectScreen", "topProcess = " + topProcess);
    if (topProcess != null) {
      if (topProcess.equals("com.samsung.android.sconnect")) {
        return true;
      }
      Intent homeIntent = new Intent(Intent.ACTION_MAIN);
      homeIntent.addCategory(Intent.CATEGORY_HOME);
      List<ResolveInfo> homeApps = context.getPackageManager().queryIntentActivities(homeIntent, 0);
      if (homeApps != null) {
        int size = homeApps.size();
        for (int i = 0; i < size; ++i) {
          String processHome = homeApps.get(i).activityInfo.packageName;
          BeaconLog.logDebug(TAG, "checkHomeAndQuickConnectScreen", (i + 1) + ") " + processHome);
          if (topProcess.equals(processHome)) {
            BeaconLog.logInfo(TAG, "checkHomeAndQuickConnectScreen", "this is home screen process!");
            return true;
          }
        }
      }
    }
    return false;
  }

  public static boolean isScreenInteractive(Context context) {
    if (context == null) {
      return false;
    }
    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    if (pm == null) {
      return false;
    }
    return pm.isInteractive();
  }

  /**
   * False on a null context or a missing PackageManager; otherwise the platform's answer for the
   * wfd system feature.
   */
  public static boolean isWfdSupported(Context context) {
    boolean compatibilityInfo = false;
    if (context == null) {
      BeaconLog.logErrorMessage(TAG, "isSupportWFD", "context is null");
      return compatibilityInfo;
    }
    PackageManager pm = context.getPackageManager();
    if (pm == null) {
      BeaconLog.logErrorMessage(TAG, "isSupportWFD", "pm is null");
    } else {
      compatibilityInfo = pm.hasSystemFeature("com.sec.feature.wfd_support");
    }
    return compatibilityInfo;
  }

  /**
   * Loads the flag on first use and then reports the cached value, where 1 means on.
   */
  private static boolean isAirplaneModeOn(Context context) {
    if (context == null) {
      BeaconLog.logErrorMessage(TAG, "isAirplaneModeOn", "mContext is null");
      return false;
    }
    if(airplaneModeStatus == -1) {
      BeaconLog.logDebug(TAG, "isAirplaneModeOn", "mIsAirplaneMode is initial");
      updateAirplaneModeStatus(context);
    }
    return (airplaneModeStatus == 1);
  }

    /**
     * Takes the first entry of the running app processes list. An exception, for example from an
     * empty or null list, gives "unknown".
     */
    private static String getTopProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            try {
                List<ActivityManager.RunningAppProcessInfo> appProcess =
                        am.getRunningAppProcesses();
                return appProcess.get(0).processName;
            } catch (Exception e) {
                BeaconLog.logDebug(TAG, "getTopProcessName", "exception : " + e);
            }
        }
        return "unknown";
    }
}
