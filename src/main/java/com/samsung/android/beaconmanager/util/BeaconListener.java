package com.samsung.android.beaconmanager.util;

import android.bluetooth.le.ScanResult;
import android.content.Intent;

/**
 * Component callbacks. onEvent and onError take class, method and two extra strings.
 */
public abstract interface BeaconListener {
  public abstract void onEvent(String classVal, String methodVal, String Extra1, String Extra2);
  public abstract void onError(String classVal, String methodVal, String Extra1, String Extra2);
  public abstract void onStart();
  public abstract void onStop();
  public abstract void onDestroy();
  public abstract void onIntentReceived(Intent intent);
  public abstract void onScanResult(ScanResult result);
  public abstract boolean isActive();
}
