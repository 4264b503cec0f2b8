package com.samsung.android.beaconmanager.util;

import android.bluetooth.le.ScanResult;
import android.content.Intent;

/**
 * Component callbacks. registerBeaconListener and updateBeaconListener take the screen-on and
 * screen-off packet filters, each as hex data and hex mask.
 */
public interface BeaconListener {
  void registerBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask);
  void updateBeaconListener(String screenOnHex, String screenOnHexMask, String screenOffHex, String screenOffHexMask);
  void onStart();
  void onStop();
  void unregisterBeaconListener();
  void onIntentReceived(Intent intent);
  void onScanResult(ScanResult result);
  boolean isActive();
}
