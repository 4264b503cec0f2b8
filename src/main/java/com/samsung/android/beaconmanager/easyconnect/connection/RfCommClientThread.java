/*
 * Runs one outgoing RFCOMM connect attempt on its own thread. run builds a secure or insecure
 * socket for RfCommManager.serviceUuid and connects it. It then hands over to the manager in two
 * steps: onConnected sets up the session, and manageSocket starts the reader. cancel is called
 * from other threads and shares the cancelled flag and the socket with run under this object's
 * lock. Failures reach the core either as an error or as a failed-connection notice.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.samsung.android.beaconmanager.easyconnect.util.BluetoothUtils;
import com.samsung.android.beaconmanager.util.BeaconLog;

import java.io.IOException;

final class RfCommClientThread extends Thread {
    private static final String TAG = "RFCommClient";
    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private boolean cancelled = false;
    final ClientConnector owner;

    public RfCommClientThread(ClientConnector owner, BluetoothDevice device) {
        this.owner = owner;
        this.device = device;
    }

    /**
     * Closing the socket makes a blocked connect throw IOException, which run reports as an error.
     * A cancel before the socket exists or after connect succeeds ends run without a handover.
     */
    public final synchronized void cancel() {
        this.cancelled = true;
        if (this.socket == null)
            return;
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            this.socket = null;
        }
    }

    @Override
    public final void run() {
        // Local copy taken under the lock, so a later cancel that nulls the field cannot change
        // the socket that run connects and hands over.
        BluetoothSocket socket;
        try {
            BeaconLog.logInfo("RFCommClient", "ConnectThread", "start...rfcomm connect isSecure:  " + ConnectionManagerCore.getInstance().isSecure());
            setName("RFCommConnect-");

            if (ConnectionManagerCore.getInstance().isSecure())
                this.socket = this.device.createRfcommSocketToServiceRecord(RfCommManager.serviceUuid);
            else {
                this.socket = this.device.createInsecureRfcommSocketToServiceRecord(RfCommManager.serviceUuid);
            }

            // A cancel that arrived while the socket was being built found no socket to close;
            // calling cancel again here closes the new one.
            synchronized (this) {
                if (this.cancelled) {
                    cancel();
                    return;
                }
                socket = this.socket;
            }

            if (socket == null) {
                BeaconLog.logErrorMessage("RFCommClient", "ConnectThread", "mmSocket is null: Fail to BT Connection");
                // Reaches the callback as onSecureChanged(true) through a SecureStateNotifier.
                ConnectionManagerCore.getInstance().notifyConnectionReady("failed to connect..");
                return;
            }

            socket.connect();

            // Discovery is stopped on both the success path and the failure path.
            BluetoothUtils.getInstance().getAdapter().cancelDiscovery();
            synchronized (this) {
                if (this.cancelled) {
                    return;
                }
            }

            BeaconLog.logDebug("RFCommClient", "ConnectThread", "bt connecting...");
            this.owner.manager.onConnected();
        } catch (IOException e) {
            BeaconLog.logErrorMessage("RFCommClient", "ConnectThread", "bt connecting failed... : " + e);
            BluetoothUtils.getInstance().getAdapter().cancelDiscovery();

            // Posts an ErrorNotifier, so the callback's onError receives the exception message.
            ConnectionManagerCore.getInstance().onRfCommError(e.getMessage());
            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (IOException closeException) {
                    BeaconLog.logErrorMessage("RFCommClient", "ConnectThread", "closeException: " + closeException);
                } finally {
                    this.socket = null;
                }
            }
            return;
        }

        // Runs only after onConnected has returned. onConnected closes any old reader and installs
        // the new session first, so manageSocket then finds connectedThread cleared.
        this.owner.manager.manageSocket(socket);
    }
}
