/*
 * Makes the actual scanner start and stop calls on BleHelper's worker thread, so the 100 ms pauses
 * here block only that thread. Message 0 stops the scan; message 1 starts it, with arg1 = 1 for
 * screen on and arg2 = 1 to request filters. A filtered start picks the screen-on or screen-off
 * list and stops the old scan only when the screen state has changed. An unfiltered start, or any
 * start without platform filter support, scans with no filters.
 */
package com.samsung.android.beaconmanager.scan;

import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;

final class BleScanHandler extends Handler {
    final BleHelper owner;
    public BleScanHandler(BleHelper owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override public void handleMessage(Message msg) {
        switch(msg.what) {
            case 0: {
                // A NullPointerException from stopScan is caught and logged so it does not
                // propagate out of handleMessage.
                if(this.owner.bleScanner != null) {
                    BeaconLog.logInfo("BleHelper", "stopBleScan", "call BleScanner.stopScan()");
                    try {
                        this.owner.bleScanner.stopScan(this.owner.scanCallback);
                    }
                    catch(NullPointerException e) {
                        BeaconLog.logWarningMessage("BleHelper", "stopBleScan", "NullPointerException catched BleScanner.stopScan()");
                    }

                    BeaconLog.logDebug("BleHelper", "stopBleScan", "call BleScanner.stopScan() complete");
                }
                else {
                    BeaconLog.logErrorMessage("BleHelper", "stopBleScan", "mBleScanner is null");
                }

                break;
            }
            case 1: {
                boolean useFilters = true;
                // Example: startBleScan with the screen on sends arg1 1 and arg2 1, giving
                // screenOn true and useFilters true; onScanFailed sends arg2 0, giving useFilters
                // false.
                boolean screenOn = msg.arg1 == 1 ? true : false;
                if(msg.arg2 != 1) {
                    useFilters = false;
                }

                if(this.owner.bleScanner == null) {
                    BeaconLog.logErrorMessage("BleHelper", "startBleScan", "mBleScanner is null");
                }
                else {
                    // Without platform filter support, arg2 is ignored and the scan always starts
                    // unfiltered, which startBleScan only allows while the device is interactive.
                    if((!FeatureUtil.isBleScanFilterSupported()) || (!useFilters)) {
                        if(!useFilters) {
                            // A forced unfiltered start first stops the running filtered scan, so
                            // the new startScan with the same callback is not refused as already
                            // started. The pause gives the stop time to take effect.
                            this.owner.directStopLeScan();

                            try {
                                Thread.sleep(100);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        BeaconLog.logInfo("BleHelper", "startBleScan", "call BleScanner.startScan()");
                        try {
                            // Null filters mean no filtering, so every result reaches the
                            // callback.
                            this.owner.bleScanner.startScan(null, FeatureUtil.setCustomScanParams(new ScanSettings.Builder().setCallbackType(1).setScanMode(3), 1560, 160).setScanResultType(0).build(), this.owner.scanCallback);
                        }
                        catch(NullPointerException e) {
                            BeaconLog.logErrorMessage("BleHelper", "getBluetoothLeAdvertiser", "exception:" + e);
                        }
                    }
                    else {
                        // lastScreenOn is read here outside the lock and written below inside it.
                        // A stop is issued only when the screen state changes, so repeated starts
                        // in the same state go straight to startScan.
                        if(screenOn != this.owner.lastScreenOn) {
                            this.owner.directStopLeScan();

                            try {
                                Thread.sleep(100);
                            }
                            catch(InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // The filter lists are read under the lock that setScanFilters holds
                        // while it refills them.
                        synchronized (this.owner) {
                            if(screenOn) {
                                this.owner.lastScreenOn = true;
                                // When the chosen list is empty, no startScan call is made, though
                                // lastScreenOn still records the new screen state.
                                if(this.owner.screenOnFilters.size() > 0) {
                                    BeaconLog.logInfo("BleHelper", "startBleScan", "call BleScanner.startScan(LCD_ON)");
                                    try {
                                        this.owner.bleScanner.startScan(this.owner.screenOnFilters, FeatureUtil.setCustomScanParams(new ScanSettings.Builder().setCallbackType(1).setScanMode(3), 1560, 160).setScanResultType(0).build(), this.owner.scanCallback);
                                    }
                                    catch(NullPointerException e) {
                                        BeaconLog.logErrorMessage("BleHelper", "getBluetoothLeAdvertiser", "exception:" + e);
                                    }
                                }
                            }
                            else {
                                this.owner.lastScreenOn = false;
                                if(this.owner.screenOffFilters.size() > 0) {
                                    BeaconLog.logInfo("BleHelper", "startBleScan", "call BleScanner.startScan(LDC_OFF)");
                                    try {
                                        this.owner.bleScanner.startScan(this.owner.screenOffFilters, FeatureUtil.setCustomScanParams(new ScanSettings.Builder().setCallbackType(1).setScanMode(3), 1560, 160).setScanResultType(0).build(), this.owner.scanCallback);
                                    }
                                    catch(NullPointerException e) {
                                        BeaconLog.logErrorMessage("BleHelper", "getBluetoothLeAdvertiser", "exception:" + e);
                                    }
                                }
                            }
                        }
                    }

                    BeaconLog.logDebug("BleHelper", "startBleScan", "call BleScanner.startScan() complete");
                    try {
                        // A fixed pause after each start attempt spaces out back-to-back start
                        // messages on this thread.
                        Thread.sleep(100);
                    }
                    catch(InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                break;
            }
        }
    }
}
