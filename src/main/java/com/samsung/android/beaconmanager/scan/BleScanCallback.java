/*
 * Receives scan results and scan failures for BleHelper's scanner. Results that carry a device are
 * passed to the current scanResultListener. A failure whose code equals
 * SCAN_FAILED_TOO_MANY_SCANFILTERS, while the device is interactive, replaces any queued start or
 * stop on the worker with an unfiltered start.
 */
package com.samsung.android.beaconmanager.scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.util.BeaconLog;

import java.lang.reflect.Field;

final class BleScanCallback extends ScanCallback {
    final BleHelper owner;

    BleScanCallback(BleHelper owner) {
        super();
        this.owner = owner;
    }


    /**
     * Reads a public static int constant of ScanCallback by name through reflection, so this class
     * still works when the platform lacks that constant. Each lookup or access failure is rethrown
     * as NoSuchFieldException, which onScanFailed logs and treats as no match.
     */
    private static int readScanConstant(String name) throws NoSuchFieldException {
        Field field;
        try {
            field = ScanCallback.class.getField(name);
        }
        catch(NoSuchFieldException e) {
            throw new NoSuchFieldException(e.toString());
        }

        int value;
        try {
            value = field.getInt(null);
        }
        catch(IllegalAccessException e) {
            throw new NoSuchFieldException(e.toString());
        }
        catch(IllegalArgumentException e) {
            throw new NoSuchFieldException(e.toString());
        }

        BeaconLog.logWarningMessage("BleHelper", "LeScanFilterCallback", "getField : " + value);
        return value;
    }

    @Override
    public final void onScanFailed(int errorCode) {
        BeaconLog.logErrorMessage("BleHelper", "LeScanFilterCallback", "onScanFailed : " + errorCode);

        try {
            if(errorCode == BleScanCallback.readScanConstant("SCAN_FAILED_TOO_MANY_SCANFILTERS")) {
                if(owner.powerManager.isInteractive()) {
                    // restart the scan without filters
                    owner.scanHandler.removeMessages(1);
                    owner.scanHandler.removeMessages(0);
                    // arg1 = 1 marks the screen as on, and arg2 = 0 selects BleScanHandler's
                    // unfiltered path.
                    owner.scanHandler.sendMessage(owner.scanHandler.obtainMessage(1, 1, 0));
                }
            }
        }
        catch(NoSuchFieldException e) {
            BeaconLog.logInfo("BleHelper", "LeScanFilterCallback-onScanFailed", "SCAN_FAILED_TOO_MANY_SCANFILTERS : NoSuchFieldError");
        }
    }

	@Override public void onScanResult(int callbackType, ScanResult result) {
        // Results without a device are dropped before they reach the listener.
        if (result.getDevice() == null) {
            BeaconLog.logWarningMessage("BleHelper", "LeScanFilterCallback", "Ignore  device is null");
            return;
        } else {
            BeaconLog.logWarningMessage("BleHelper", "LeScanCallback", "receive packet");
            if (owner.scanResultListener != null) {
                owner.scanResultListener.onResult(result);
            }
        }
    }
};
