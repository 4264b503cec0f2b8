package com.samsung.android.beaconmanager.tvmanager;

import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Runs each step of one TvRegisterAction on its handler's thread. Every code is consumed here,
 * unknown ones included, so this always returns true.
 */
final class RegisterActionHandler implements Handler.Callback {
    final TvRegisterAction register;

    RegisterActionHandler(TvRegisterAction reg) {
        this.register = reg;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        BeaconLog.logDebug("TvRegisterAction", "handleMessage: ", new StringBuilder(String.valueOf(msg.what)).toString());
        switch (msg.what) {
            case 1:
                // Schedule a timeout for the register exchange
                if (this.register.connectDevice()) {
                    // The delay is in milliseconds, so message 15 runs 130 seconds later unless it
                    // is removed first. When it runs, it disables Bluetooth and posts 2 to close
                    // the connection.
                    this.register.handler.sendEmptyMessageDelayed(15, 130000);
                }
                return true;
            case 2:
                if (this.register.connection != null) {
                    this.register.connection.disconnect();
                }
                return true;
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
                // The request code is stored in state before the command goes out. A later 14 can
                // then tell whether the exchange stopped at request 5 or 7.
                this.register.state = msg.what;
                this.register.sendRequestCommand(msg.what);
                return true;
            case 4:
            case 8:
            case 10:
            case 12:
                this.register.state = msg.what;
                this.register.processResponseData(msg.what, (byte[]) msg.obj);
                return true;
            case 6:
                this.register.state = msg.what;
                // Code 6 records the state and then closes the connection through message 2, with
                // no response processing.
                this.register.handler.sendMessage(this.register.handler.obtainMessage(2));
                return true;
            case 14:
                // Bluetooth is disabled on disconnect only when the last state was 5 or 7 and
                // resultCode is still 0. Every other disconnect just unregisters the receiver.
                if ((this.register.state == 7 || this.register.state == 5) && this.register.resultCode == 0) {
                    BeaconLog.logErrorMessage("TvRegisterAction", "handleMessage: ", "MSG_DEVICE_DISCONNECTED but req state.");
                    this.register.disableBluetooth();
                }
                this.register.unregisterReceiver();
                return true;
            case 15:
                this.register.disableBluetooth();
                this.register.handler.sendMessage(this.register.handler.obtainMessage(2));
                return true;
            default:
                return true;
        }
    }
}
