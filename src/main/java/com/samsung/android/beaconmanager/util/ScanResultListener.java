package com.samsung.android.beaconmanager.util;

import android.bluetooth.le.ScanResult;

/**
 * Receives one BLE ScanResult per call.
 */
public abstract interface ScanResultListener {
  public abstract void onResult(ScanResult result);
}
