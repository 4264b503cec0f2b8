package com.samsung.android.beaconmanager.tvmanager;

import com.samsung.android.beaconmanager.tvmanager.bluetooth.BluetoothSppHelper;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.SppListener;
import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Drives the exchange from the SPP link, on the action's handler: connected sends the first
 * command, each reply goes to the step that follows the current one, and a closed link finishes
 * the registration.
 */
final class TvRegisterBleCallback implements SppListener {
    final TvRegisterAction action;

    TvRegisterBleCallback(TvRegisterAction action) {
        this.action = action;
    }

    @Override
    public final void onRead(byte[] data) {
        this.action.handler.sendMessage(this.action.handler.obtainMessage(TvRegisterAction.toMessageCode(this.action.state), data));
    }

    @Override
    public final void onStateChanged(int oldState, int newState) {
        BeaconLog.logDebug("TvRegisterAction", "onStateChanged", oldState + " -> " + newState);
        if (newState == BluetoothSppHelper.STATE_CONNECTED) {
            this.action.handler.sendEmptyMessage(3);
        } else if (newState == BluetoothSppHelper.STATE_NONE) {
            this.action.handler.sendEmptyMessage(TvRegisterAction.RESULT_CONNECT_FAIL_CODE);
            this.action.handler.post(new Runnable() {
                @Override
                public void run() {
                    action.notifyCallback(TvRegisterAction.RESULT_CONNECT_FAIL_CODE);
                }
            });
        }
    }

    @Override
    public final void onWrite(int length) {
    }
}
