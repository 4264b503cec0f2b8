/*
 * Manages one outgoing RFCOMM serial link to a Bluetooth device and reports state changes, reads
 * and writes to an SppListener. connect starts a ConnectThread, and on success that thread calls
 * connected, which hands the socket to a ConnectedThread that reads until the stream fails. Both
 * threads report endings through connectionFailed and connectionLost, which ignore threads that
 * have since been replaced. Every state change runs under this object's lock, and onStateChanged
 * is called while that lock is held.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.samsung.android.beaconmanager.util.BeaconLog;

import java.util.UUID;

public final class BluetoothSppHelper {
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_WRITE = 3;
    /**
     * State values passed to onStateChanged; disconnect moves through DISCONNECTING on its way to
     * NONE.
     */
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTING = 3;
    public static final int STATE_NONE = 0;
    private static final String TAG = "BluetoothSppHelper";
    private BluetoothDevice connectedDevice;
    ConnectThread connectThread;
    private ConnectedThread connectedThread;
    final BluetoothAdapter bluetoothAdapter;
    private int state;
    final SppListener listener;
    /**
     * Read by the ConnectThread constructor, so connect must store it before it creates the
     * thread.
     */
    UUID uuid;

    public BluetoothSppHelper(SppListener listener) {
        this.state = STATE_NONE;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.listener = listener;
        // The state is already NONE, so this call changes nothing and the listener is not
        // notified.
        setState(STATE_NONE);
    }

    private synchronized void setState(int state) {
        BeaconLog.logDebug("BluetoothSppHelper", "setState", this.state + " -> " + state);
        // Only real changes are reported, and the callback gets the old value because the field is
        // updated after it.
        if (this.state != state) {
            if (this.listener != null) {
                this.listener.onStateChanged(this.state, state);
            }
            this.state = state;
        }
    }

    private synchronized void setConnectedDevice(BluetoothDevice device) {
        BeaconLog.logDebug("BluetoothSppHelper", "setConnectedDevice", "dev: " + device);
        this.connectedDevice = device;
    }

    synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        BeaconLog.logDebug("BluetoothSppHelper", "connected", "");
        // Any pending attempt and any older reader are closed first, so only one reader thread
        // remains.
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        // The reader starts before the state becomes CONNECTED, so data read in that gap can reach
        // onRead before the connection is reported.
        this.connectedThread = new ConnectedThread(this, socket);
        this.connectedThread.start();
        setConnectedDevice(device);
        setState(STATE_CONNECTED);
    }

    private void stop() {
        disconnect();
    }

    private synchronized int getState() {
        return this.state;
    }

    private synchronized BluetoothDevice getConnectedDevice() {
        return this.connectedDevice;
    }

    /**
     * The listener sees CONNECTING to NONE here. An attempt that a newer one or disconnect
     * cancelled reports nothing.
     */
    synchronized void connectionFailed(ConnectThread thread) {
        BeaconLog.logErrorMessage("BluetoothSppHelper", "connectionFailed", "");
        if (thread != this.connectThread) {
            return;
        }
        setConnectedDevice(null);
        setState(STATE_NONE);
    }

    /**
     * A reader that a newer link or disconnect cancelled reports nothing.
     */
    synchronized void connectionLost(ConnectedThread thread) {
        BeaconLog.logErrorMessage("BluetoothSppHelper", "connectionLost", "");
        if (thread != this.connectedThread) {
            return;
        }
        setConnectedDevice(null);
        setState(STATE_NONE);
    }

    /**
     * Does nothing when the state is already NONE. Otherwise the listener sees, for example,
     * CONNECTED to DISCONNECTING and then DISCONNECTING to NONE.
     */
    public final synchronized void disconnect() {
        BeaconLog.logDebug("BluetoothSppHelper", "disconnect", "state:" + getState());
        if (getState() != STATE_NONE) {
            setState(STATE_DISCONNECTING);
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
            // Closing the reader makes its read fail; its later connectionLost finds it is no
            // longer the reader and fires no second event.
            if (this.connectedThread != null) {
                this.connectedThread.cancel();
                this.connectedThread = null;
            }
            setConnectedDevice(null);
            setState(STATE_NONE);
        }
    }

    /**
     * Returns false for a null device or UUID and leaves the current link alone. Otherwise any
     * attempt or link is closed without its own state event, and true means only that an attempt
     * has started; the result later arrives as a change to CONNECTED or NONE.
     */
    public final synchronized boolean connect(BluetoothDevice device, UUID uuid) {
        boolean result = false;
        BeaconLog.logDebug("BluetoothSppHelper", "connect", "Device: " + device + ", UUID:" + uuid);
        if (device != null) {
            if (uuid != null) {
                this.uuid = uuid;
                if (this.connectThread != null) {
                    this.connectThread.cancel();
                    this.connectThread = null;
                }
                if (this.connectedThread != null) {
                    this.connectedThread.cancel();
                    this.connectedThread = null;
                }
                this.connectThread = new ConnectThread(this, device);
                this.connectThread.start();
                // The threads' callbacks need this lock, so they wait until this method returns
                // and CONNECTING is always reported before the outcome.
                setState(STATE_CONNECTING);
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns true once the bytes are handed to the reader's stream; ConnectedThread only logs a
     * write error, so true does not prove the data was sent.
     */
    public final boolean write(byte[] data) {
        ConnectedThread thread;
        // Take the thread under the lock, write outside of it
        synchronized (this) {
            if (getState() != STATE_CONNECTED) {
                BeaconLog.logErrorMessage("BluetoothSppHelper", "not connected", "");
                return false;
            }
            thread = this.connectedThread;
        }
        // If disconnect runs between the lock and this call, the write goes to a closed stream,
        // and the error is logged inside write.
        thread.write(data);
        return true;
    }
}
