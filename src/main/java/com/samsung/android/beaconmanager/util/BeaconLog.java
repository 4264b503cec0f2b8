/*
 * A static logging front end over android.util.Log. Every method writes "method.functionality -
 * text" under one shared tag, at verbose, debug, info, warning or error level, with or without a
 * throwable. The tag starts as the default, and only setCallerTag rewrites it by adding a name and
 * an id. Because the tag is static, a change affects every later call from any caller.
 * logDebugConditional marks its text with "($)" and drops the text when showMarkedText is false.
 */
package com.samsung.android.beaconmanager.util;

import android.util.Log;

public final class BeaconLog {
  private static final String defaultTag = "BeaconManager";

  public static final void init() {
  }

  private static String currentTag = defaultTag;

  // when false, conditional debug logs leave out the message text
  private static boolean showMarkedText = true;

  /**
   * For name "Scan" and id 3 this gives "BeaconManager[Scan][3] ", and the trailing space becomes
   * part of the tag.
   */
  private static void setCallerTag(int id, String name) {
    currentTag = defaultTag + "[" + name + "][" + id + "] ";
  }

  public static final void logVerbose(String method, String functionality, String text) {
    Log.v(currentTag, method + "." + functionality + " - " + text);
  }

  public static final void logWarningWithThrowable(String method, String functionality, String text, Throwable tr) {
    Log.w(currentTag, method + "." + functionality + " - " + text, tr);
  }

  public static final void logDebugConditional(String method, String functionality, String mark) {
    if (showMarkedText) {
      Log.d(currentTag, method + "." + functionality + " - ($)" + mark);
    } else {
      Log.d(currentTag, method + "." + functionality + " - ($)");
    }
  }

  public static final void logErrorWithThrowable(String method, String functionality, String text, Throwable tr) {
    Log.e(currentTag, method + "." + functionality + " - " + text, tr);
  }

  public static final void logDebug(String method, String functionality, String text) {
    Log.d(currentTag, method + "." + functionality + " - " + text);
  }

  public static final void logInfo(String method, String functionality, String text) {
    Log.i(currentTag, method + "." + functionality + " - " + text);
  }

  public static final void logWarningMessage(String method, String functionality, String text) {
    Log.w(currentTag, method + "." + functionality + " - " + text);
  }

  public static final void logErrorMessage(String method, String functionality, String text) {
    Log.e(currentTag, method + "." + functionality + " - " + text);
  }

  private static void logInfoInternal(String method, String functionality, String text) {
    Log.i(currentTag, method + "." + functionality + " - " + text);
  }
}
