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
        BeaconLog.logDebug("TvRegisterAction", "handleMessage: ", String.valueOf(msg.what));
        switch (msg.what) {
            case TvRegisterAction.MSG_START:
                // Schedule a timeout for the register exchange
                if (this.register.connectDevice()) {
                    // MSG_TIMEOUT runs 130 seconds later unless it is removed first. When it runs,
                    // it disables Bluetooth and posts MSG_ERROR to close the connection.
                    this.register.handler.sendEmptyMessageDelayed(TvRegisterAction.MSG_TIMEOUT,
                            TvRegisterAction.REGISTER_TIMEOUT_MS);
                }
                return true;
            case TvRegisterAction.MSG_ERROR:
                if (this.register.connection != null) {
                    this.register.connection.disconnect();
                }
                return true;
            case TvRegisterAction.MSG_REGISTRATION_START_UP:
            case TvRegisterAction.MSG_REGISTRATION_ABORT:
            case TvRegisterAction.MSG_REGISTRATION_END:
            case TvRegisterAction.MSG_SERVICE_LIST:
            case TvRegisterAction.MSG_DEVICE_INFO:
                // The request code is stored in state before the command goes out. A later
                // disconnect can then tell whether the exchange stopped at the abort or end request.
                this.register.state = msg.what;
                this.register.sendRequestCommand(msg.what);
                return true;
            case TvRegisterAction.MSG_REGISTRATION_START_UP_DONE:
            case TvRegisterAction.MSG_REGISTRATION_END_DONE:
            case TvRegisterAction.MSG_SERVICE_LIST_DONE:
            case TvRegisterAction.STATE_REGISTRATION_END:
                this.register.state = msg.what;
                this.register.processResponseData(msg.what, (byte[]) msg.obj);
                return true;
            case TvRegisterAction.MSG_REGISTRATION_ABORT_DONE:
                this.register.state = msg.what;
                // The abort reply records the state and then closes the connection through
                // MSG_ERROR, with no response processing.
                this.register.handler.sendMessage(this.register.handler.obtainMessage(TvRegisterAction.MSG_ERROR));
                return true;
            case TvRegisterAction.RESULT_CONNECT_FAIL_CODE:
                // Bluetooth is disabled on disconnect only when the last state was the end or abort
                // request and resultCode is RESULT_SUCCESS. Every other disconnect just unregisters
                // the receiver.
                if ((this.register.state == TvRegisterAction.MSG_REGISTRATION_END
                        || this.register.state == TvRegisterAction.MSG_REGISTRATION_ABORT)
                        && this.register.resultCode == TvRegisterAction.RESULT_SUCCESS) {
                    BeaconLog.logErrorMessage("TvRegisterAction", "handleMessage: ", "MSG_DEVICE_DISCONNECTED but req state.");
                    this.register.disableBluetooth();
                }
                this.register.unregisterReceiver();
                return true;
            case TvRegisterAction.MSG_TIMEOUT:
                this.register.disableBluetooth();
                this.register.handler.sendMessage(this.register.handler.obtainMessage(TvRegisterAction.MSG_ERROR));
                return true;
            default:
                return true;
        }
    }
}
