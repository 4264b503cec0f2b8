/*
 * A bound Android service that owns one BeaconManager. The manager is created lazily by the first
 * of onCreate, onBind or onRebind to run, given a terminate listener and then initialized.
 * onDestroy terminates and clears it. Bound clients receive serviceBinder, while the static
 * hasBindServices flag and bindCount track bind and unbind calls. On API 18 and later the process
 * is marked foreground through FeatureUtil when the manager starts, and onDestroy reverses that.
 */
package com.samsung.android.beaconmanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.beaconmanager.util.Refreshable;
import com.samsung.android.library.beaconmanager.IBleProxyService$Stub;

public class BeaconService extends Service
{
  /**
   * Static, so it is shared by every instance of this service. It is set on each bind or rebind
   * and cleared by the first unbind that finds it set, which also stops the manager.
   */
  public static boolean hasBindServices;
  private Context context;
  String tag = "BeaconService";
  BeaconManager beaconManager = null;
  /**
   * Incremented on each bind and rebind and decremented on each unbind; it appears only in log
   * messages and gates no behaviour.
   */
  private int bindCount = 0;
  /**
   * Built with a reference to this service and registered on the manager in startBeaconManager
   * before init runs.
   */
  Refreshable beaconListener = new ServiceTerminator(this);
  /**
   * Plain Binder passed to FeatureUtil together with the process id; clients are given
   * serviceBinder instead.
   */
  final IBinder binder = new Binder();
  private final IBleProxyService$Stub serviceBinder = new BleProxyServiceStub(this);

  private void setProcessForeground(boolean isForeground)
  {
    BeaconLog.logDebug(this.tag, "setProcessForeground", "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
    // only applied on API level 18 (JB_MR2) and later
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      FeatureUtil.setProcessForeground(this.binder, android.os.Process.myPid(), isForeground);
      BeaconLog.logInfo(this.tag, "setProcessForeground", isForeground + " of JB_MR2 complete ");
    }
  }

  private void startBeaconManager()
  {
    // The null check makes repeated calls from onCreate, onBind and onRebind reuse one manager.
    // The listener is set and foreground raised before init is called.
    if (this.beaconManager == null)
    {
      BeaconLog.logInfo(this.tag, "CreateBeaconManager ", "create new Beacon Manager.");
      this.beaconManager = BeaconManager.getInstance(this.context);
      this.beaconManager.setTerminateListener(this.beaconListener);
      setProcessForeground(true);
      this.beaconManager.init();
    }
  }

  void killService()
  {
    BeaconLog.logWarningMessage(this.tag, "Stop Service ", " -- ");
    stopSelf();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    BeaconLog.logVerbose(this.tag, "onBind", "intent : " + intent.getStringExtra("package"));
    startBeaconManager();
    this.bindCount++;
    if (!hasBindServices)
      hasBindServices = true;
    BeaconLog.logVerbose(this.tag, "onBind", "mHasBindServices (true?): " + hasBindServices + " /" + this.bindCount);
    return this.serviceBinder;
  }

  @Override
  public void onCreate()
  {
    BeaconLog.logVerbose(this.tag, "onCreate", "");
    // The context must be set before startBeaconManager, which passes it to
    // BeaconManager.getInstance.
    this.context = getApplicationContext();
    startBeaconManager();
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    BeaconLog.logVerbose(this.tag, "onDestroy", "");
    // Foreground is dropped even if no manager was created. Nulling the field lets a later
    // startBeaconManager build a fresh manager.
    setProcessForeground(false);
    if (this.beaconManager != null)
      this.beaconManager.terminate();
    this.beaconManager = null;
    super.onDestroy();
  }

  @Override
  public void onRebind(Intent intent)
  {
    BeaconLog.logVerbose(this.tag, "onRebind", "intent : " + intent.getStringExtra("package"));
    // Ensures startBeaconManager has a context before it may create a manager.
    if (this.context == null)
    {
      BeaconLog.logVerbose(this.tag, "onRebind", "mContext is null  >> create mContext ");
      this.context = getApplicationContext();
    }
    startBeaconManager();
    this.bindCount++;
    if (!hasBindServices)
      hasBindServices = true;
    BeaconLog.logVerbose(this.tag, "onRebind", "mHasBindServices (true?): " + hasBindServices + " /" + this.bindCount);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent == null)
    {
      BeaconLog.logVerbose(this.tag, "onStartCommand", "null intent!!");
      // The system sends a null intent when it restarts a sticky service, which stays sticky.
      return START_STICKY;
    }
    BeaconLog.logVerbose(this.tag, "onStartCommand", "intent : " + intent);
    // Non-null intents take the default return value of Service.onStartCommand.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent)
  {
    BeaconLog.logVerbose(this.tag, "onUnbind", "intent : " + intent.getStringExtra("package") + "  /  " + hasBindServices);
    // bindCount drops on every call, but stopService runs only when the static flag is set, and
    // the flag is then cleared. Consecutive unbinds with no bind or rebind between them therefore
    // stop the manager once.
    this.bindCount--;
    if (hasBindServices)
    {
      hasBindServices = false;
      this.beaconManager.stopService();
    }
    BeaconLog.logVerbose(this.tag, "onUnbind", "mHasBindServices (false?): " + hasBindServices + " /" + this.bindCount);
    // Returning true makes the system call onRebind rather than onBind when clients bind again.
    return true;
  }
}
