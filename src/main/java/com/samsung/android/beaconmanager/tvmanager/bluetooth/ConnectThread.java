/*
 * Makes one outgoing connection attempt on its own thread and reports the result to
 * BluetoothSppHelper. It calls connectionFailed when the socket cannot be made or the connect
 * fails, and connected with the open socket otherwise. The socket is created in the constructor
 * from the helper's current UUID, and cancel closes it, which also ends a connect that is still
 * blocked.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.samsung.android.beaconmanager.util.BeaconLog;

import java.io.IOException;

final class ConnectThread extends Thread {
    final BluetoothSppHelper sppHelper;
    private final BluetoothDevice device;
    private final BluetoothSocket socket;

    public ConnectThread(BluetoothSppHelper sppHelper, BluetoothDevice device) {
        super();
        this.sppHelper = sppHelper;
        this.device = device;
        BluetoothSocket tmp = null;
        try {
            // An insecure socket is used, so the link need not be authenticated; the UUID is the
            // one connect stored just before.
            tmp = device.createInsecureRfcommSocketToServiceRecord(sppHelper.uuid);
        } catch (IOException e) {
            BeaconLog.logErrorMessage("BluetoothSppHelper", "ConnectThread", "create() failed:" + e);
        }
        this.socket = tmp;
    }

    public final void cancel() {
        try {
            BeaconLog.logErrorMessage("BluetoothSppHelper", "cancel", "close() of connectthread");
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException e) {
            BeaconLog.logErrorWithThrowable("BluetoothSppHelper", "cancel", "close() of connect. socket failed", e);
        }
    }

    @Override
    public final void run() {
        BeaconLog.logInfo("BluetoothSppHelper", "BEGIN mConnectThread", "");
        // Discovery is cancelled first because a running discovery slows the connection.
        this.sppHelper.bluetoothAdapter.cancelDiscovery();
        // A socket that could not be created fails the attempt like a refused connect.
        if (this.socket == null) {
            this.sppHelper.connectionFailed(this);
            return;
        }
        try {
            this.socket.connect();
        } catch (IOException conExcep) {
            try {
                this.socket.close();
            } catch (IOException closeExcep) {
                BeaconLog.logErrorWithThrowable("BluetoothSppHelper", "ConnectThread run", "unable to close(). socket during connection failure", closeExcep);
            }
            this.sppHelper.connectionFailed(this);
            return;
        }
        // Cleared under the helper's lock so that connected does not cancel this thread and close
        // the very socket it is handing over.
        synchronized (this.sppHelper) {
            this.sppHelper.connectThread = null;
        }
        this.sppHelper.connected(this.socket, this.device);
    }
}
