/*
 * Stand-in for the vendor Bluetooth stack's LE radio manager, which stock Android lacks.
 * The LE radio is reference counted: adding a reference brings it up and calls back up=true on
 * the main looper; releasing one calls back false. The GATT service counts as ready only while
 * some caller holds a reference and Bluetooth is on.
 */
package com.broadcom.bt.service.radiomanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.IBluetoothGatt;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class BluetoothRadioManager {
    public interface BluetoothGattServiceStateChangeCallback {
        void onGattServiceStateChange(boolean up, IBluetoothGatt gatt);
    }

    private static final BluetoothRadioManager INSTANCE = new BluetoothRadioManager();
    private final Set<BluetoothGattServiceStateChangeCallback> references = new HashSet<>();

    public static BluetoothRadioManager getRadioManager() {
        return INSTANCE;
    }

    public synchronized boolean isGattServiceReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return !references.isEmpty() && adapter != null && adapter.isEnabled();
    }

    public synchronized void addLeRadioReference(final BluetoothGattServiceStateChangeCallback callback) {
        references.add(callback);
        post(callback, true);
    }

    public synchronized void releaseLeRadioReference(final BluetoothGattServiceStateChangeCallback callback) {
        if (references.remove(callback)) {
            post(callback, false);
        }
    }

    private static void post(final BluetoothGattServiceStateChangeCallback callback, final boolean up) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onGattServiceStateChange(up, null);
            }
        });
    }
}
