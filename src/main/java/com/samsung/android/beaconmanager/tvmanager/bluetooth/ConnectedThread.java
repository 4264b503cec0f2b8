/*
 * Owns an open RFCOMM socket. run reads from it in a loop and passes each chunk to the listener,
 * write sends bytes on the caller's thread, and cancel closes the streams and the socket. When a
 * read fails or the stream ends, the thread reports connectionLost to BluetoothSppHelper and
 * exits, so closing through cancel is how the helper ends it.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.samsung.android.beaconmanager.util.BeaconLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ConnectedThread extends Thread {
    final BluetoothSppHelper sppHelper;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;

    public ConnectedThread(BluetoothSppHelper sppHelper, BluetoothSocket socket) {
        super();
        this.sppHelper = sppHelper;
        OutputStream outStream = null;
        BeaconLog.logDebug("BluetoothSppHelper", "ConnectedThread", "");
        this.socket = socket;
        InputStream inStream = null;
        // Both streams are taken once here and shared by run and write.
        try {
            inStream = socket.getInputStream();
            outStream = socket.getOutputStream();
        } catch (IOException e) {
            BeaconLog.logErrorWithThrowable("BluetoothSppHelper", "ConnectedThread", "temp sockets not created", e);
        }
        this.inputStream = inStream;
        this.outputStream = outStream;
    }

    public final void cancel() {
        try {
            BeaconLog.logDebug("BluetoothSppHelper", "cancel", "close() of connected thread");
            try {
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                BeaconLog.logDebug("BluetoothSppHelper", "cancel", "mmOutStream done");
            } catch (IOException ex) {
                BeaconLog.logDebug("BluetoothSppHelper", "cancel", "close() exception");
            }
            // The socket is closed even when closing a stream fails, because the inner try catches
            // that failure.
            this.socket.close();
        } catch (IOException e) {
            BeaconLog.logErrorWithThrowable("BluetoothSppHelper", "cancel", "close() of connect socket failed", e);
        }
    }

    public final void write(byte[] buffer) {
        try {
            // The log decodes the bytes with the default charset, but the bytes sent are
            // unchanged.
            BeaconLog.logDebugConditional("BluetoothSppHelper", "write", "data:" + new String(buffer));
            this.outputStream.write(buffer);
            this.outputStream.flush();
            if (this.sppHelper.listener != null) {
                // onWrite runs on the caller's thread, only after flush succeeds, and gets the
                // full buffer length; a failed write calls nothing.
                this.sppHelper.listener.onWrite(buffer.length);
            }
        } catch (IOException e) {
            BeaconLog.logErrorWithThrowable("BluetoothSppHelper", "write", "Exception during write", e);
        }
    }

    @Override
    public final void run() {
        BeaconLog.logInfo("BluetoothSppHelper", "BEGIN mConnectedThread", "");
        // One 1024-byte buffer is reused. A read can return fewer bytes, so a longer message, or
        // one sent in pieces, arrives over several onRead calls.
        byte[] buffer = new byte[1024];
        while (true) {
            try {
                int currentReadSize = this.inputStream.read(buffer);
                // read returns -1 at end of stream; turning that into an IOException sends it down
                // the same connectionLost path.
                if (currentReadSize < 0) {
                    throw new IOException("end of stream");
                }
                // A fresh copy cut to the bytes read, so the listener may keep it while the buffer
                // is reused; a 5-byte read passes a 5-element array.
                byte[] readBuffer = new byte[currentReadSize];
                System.arraycopy(buffer, 0, readBuffer, 0, currentReadSize);
                if (this.sppHelper.listener != null) {
                    // onRead runs on this reader thread, not under the helper's lock.
                    this.sppHelper.listener.onRead(readBuffer);
                }
                BeaconLog.logDebugConditional("BluetoothSppHelper", "ConnectedThread", "read data size:" + currentReadSize + ", data: " + new String(readBuffer));
            } catch (IOException e) {
                BeaconLog.logErrorMessage("BluetoothSppHelper", "ConnectedThread", "disconnected");
                this.sppHelper.connectionLost(this);
                return;
            }
        }
    }
}
