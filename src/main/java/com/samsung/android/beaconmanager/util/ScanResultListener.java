/*
 * Callback that receives one BLE scan result per call.
 */
package com.samsung.android.beaconmanager.util;

import android.bluetooth.le.ScanResult;

public interface ScanResultListener {
  void onResult(ScanResult result);
}
