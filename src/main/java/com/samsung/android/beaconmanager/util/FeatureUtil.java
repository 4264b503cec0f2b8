/*
 * Device capability checks and calls into vendor framework methods. Most checks keep their answer
 * in a static int that is -1 until first computed and then 0 or 1, so properties, the package
 * manager and the adapter are asked once. A lookup that fails and returns early leaves -1, so the
 * next call tries again. The four vendor calls go through invokeVendorMethod. It finds a public
 * method by exact name and parameter types and logs, rather than throws, when that method is
 * missing, inaccessible, given bad arguments or throws itself.
 */
package com.samsung.android.beaconmanager.util;

import android.app.ActivityManagerNative;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.ConsumerIrManager;
import android.os.IBinder;
import android.os.SystemProperties;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class FeatureUtil {
  private static final String TAG = "FeatureUtil";
  public static final int DEFAULT_LIMIT = 20;

  private static int bleScanFilterSupport = -1;
  private static int chinaCountryCache    = -1;
  private static int withTvAppCache       = -1;
  private static int tabletCache          = -1;
  private static int a5ProductCache      = -1;
  private static int versionCodeCache     = -1;

  /**
   * Returns -1 when the package lookup fails, and the lookup is tried again on the next call.
   */
  public static int getAppVersionCode(Context context) {
    if(versionCodeCache == -1) {
      try {
        versionCodeCache = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        BeaconLog.logWarningWithThrowable(TAG, "getVersion", "NameNotFoundException - try to init it", e); // method, functionality, text, Throwable
      }
    }
    return versionCodeCache;
  }

  /**
   * Calls the method with no arguments on the default adapter; with no adapter, the null target is
   * caught and logged.
   */
  public static void enableStandAloneBleMode() {
    invokeVendorMethod(BluetoothAdapter.getDefaultAdapter(), "setStandAloneBleMode", new Class<?>[0]);
  }

  /**
   * Vendor framework methods that stock Android lacks, found by reflection like
   * setStandAloneBleMode. Without the method, the error is logged and the builder is returned
   * unchanged.
   */
  public static ScanSettings.Builder setCustomScanParams(ScanSettings.Builder builder, int interval, int window) {
    invokeVendorMethod(builder, "setCustomScanParams", new Class<?>[] {int.class, int.class}, interval, window);
    return builder;
  }

  public static AdvertiseSettings.Builder setCustomAdvInterval(AdvertiseSettings.Builder builder, int interval) {
    invokeVendorMethod(builder, "setCustomAdvInterval", new Class<?>[] {int.class}, interval);
    return builder;
  }

  /**
   * Calls the method on the activity manager returned by ActivityManagerNative.getDefault().
   */
  public static void setProcessForeground(IBinder token, int pid, boolean isForeground) {
    invokeVendorMethod(ActivityManagerNative.getDefault(), "setProcessForeground",
        new Class<?>[] {IBinder.class, int.class, boolean.class}, token, pid, isForeground);
  }

  /**
   * getMethod sees only public methods, and the types must match exactly, with int.class and
   * boolean.class for primitives; Method.invoke unboxes the boxed args. An exception from the
   * called method arrives as InvocationTargetException and is only logged, so callers cannot tell
   * whether the call took effect.
   */
  private static void invokeVendorMethod(Object target, String name, Class<?>[] types, Object... args) {
    Method method = null;
    try {
      method = target.getClass().getMethod(name, types);
    } catch (NoSuchMethodException ex) {
      BeaconLog.logErrorMessage(TAG, name, ex.toString());
      return;
    } catch (NullPointerException ex) {
      // No adapter or activity manager to call: logged like a missing method.
      BeaconLog.logErrorMessage(TAG, name, ex.toString());
      return;
    }
    try {
      method.invoke(target, args);
    } catch (IllegalAccessException ex) {
      BeaconLog.logErrorMessage(TAG, name, ex.toString());
    } catch (IllegalArgumentException ex) {
      BeaconLog.logErrorMessage(TAG, name, ex.toString());
    } catch (InvocationTargetException ex) {
      BeaconLog.logErrorMessage(TAG, name, ex.toString());
    }
  }

  /**
   * Asks the default adapter once whether filtering is offloaded. A platform without that method
   * is cached as unsupported. A missing adapter returns false without caching, so the check runs
   * again once an adapter exists.
   */
  public static boolean isBleScanFilterSupported() {
    if (bleScanFilterSupport == -1) {
      try {
        if (BluetoothAdapter.getDefaultAdapter().isOffloadedFilteringSupported()) {
          BeaconLog.logInfo(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : enabled");
          bleScanFilterSupport = 1;
        } else {
          BeaconLog.logInfo(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : disabled");
          bleScanFilterSupport = 0;
        }
      } catch (NoSuchMethodError e) {
          BeaconLog.logInfo(TAG, "isBleScanFilterSupported", "isOffloadedFilteringSupported() : NoSuchMethodError");
          bleScanFilterSupport = 0;
      } catch (NullPointerException e) {
          BeaconLog.logErrorMessage(TAG, "isBleScanFilterSupported", "NullPointerException");
          return false;
      }
    }
    return bleScanFilterSupport == 1;
  }

  /**
   * Not cached; the IR service is asked on every call. A device without one has no emitter.
   */
  public static boolean hasIrEmitter(Context context) {
    if (context == null)
      return false;

    ConsumerIrManager irManager = (ConsumerIrManager) context.getSystemService(Context.CONSUMER_IR_SERVICE);

    return irManager != null && irManager.hasIrEmitter();
  }

  /**
   * Matches the ro.csc.country_code property against CHINA case-insensitively and caches the
   * result after the first read.
   */
  public static boolean isChinaModel() {
    if(chinaCountryCache == -1) {
      String country = SystemProperties.get("ro.csc.country_code");
      if ("CHINA".equalsIgnoreCase(country)) {
        chinaCountryCache = 1;
      } else {
        chinaCountryCache = 0;
      }
    }
    return chinaCountryCache == 1;
  }

  /**
   * A tablet is reported when the build characteristics property contains "tablet", so
   * "tablet,default" gives true. A null context returns false without touching the cache.
   */
  public static boolean isTablet(Context context) {
    if(context != null) {
      if(tabletCache == -1) {
        String characteristic = SystemProperties.get("ro.build.characteristics");
        if (characteristic != null) {
          if (characteristic.contains("tablet")) {
            tabletCache = 1;
          } else {
            tabletCache = 0;
          }
        } else {
          tabletCache = 0;
        }
      }
      return tabletCache == 1;
    }
    return false;
  }

  /**
   * Counts the app only when it is installed as a system app; a user-installed copy or a missing
   * package caches false.
   */
  public static boolean isWithTvInstalled(Context context) {
    if(withTvAppCache == -1) {
      try {
        ApplicationInfo stubApp = context.getPackageManager().getApplicationInfo("com.samsung.android.app.withtv", 0);
        if ((stubApp.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
          withTvAppCache = 1;
        } else {
          withTvAppCache = 0;
        }
      } catch (PackageManager.NameNotFoundException e) {
        withTvAppCache = 0;
      }
    }
    return withTvAppCache == 1;
  }

  /**
   * Checks whether the product name starts with "a5" and caches the result like isTablet.
   */
  private static boolean isA5Product(Context context) {
    if (context != null) {
      if (a5ProductCache == -1) {
        String product = SystemProperties.get("ro.product.name");
        if (product != null) {
          if (product.startsWith("a5")) {
            a5ProductCache = 1;
          } else {
            a5ProductCache = 0;
          }
        } else {
          a5ProductCache = 0;
        }
      }
      return a5ProductCache == 1;
    }
    return false;
  }
}
