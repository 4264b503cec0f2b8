package com.samsung.android.beaconmanager.tvmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * The power-on timeout: when the TV has not answered the SDP fetch in time, Bluetooth goes back
 * to how it was and the request is dropped.
 */
final class TvPowerHandler extends Handler {
    final TvPowerControl control;

    TvPowerHandler(TvPowerControl control) {
        super(Looper.getMainLooper());
        this.control = control;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 0) {
            BeaconLog.logDebug(TvPowerControl.TAG, "handleMessage", "power on timeout");
            this.control.disableBluetooth();
            this.control.unregisterReceiver();
            this.control.device = null;
        }
    }
}
