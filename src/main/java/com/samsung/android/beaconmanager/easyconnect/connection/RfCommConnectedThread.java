/*
 * Owns one connected Bluetooth socket. run reads it on this thread and passes each chunk, parsed
 * as a BinaryMessage, to the owner's current session, while write sends bytes on the caller's
 * thread. cancel, called from RfCommManager, marks the thread closed and closes the socket, which
 * ends a blocked read. When the loop ends, run closes both streams and the socket, then reports a
 * disconnect unless the thread was cancelled.
 */
package com.samsung.android.beaconmanager.easyconnect.connection;

import android.bluetooth.BluetoothSocket;

import com.samsung.android.beaconmanager.easyconnect.message.BinaryMessage;
import com.samsung.android.beaconmanager.util.BeaconLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

final class RfCommConnectedThread extends Thread {
    private static final int BUFFER_SIZE = 4096;
    private final BluetoothSocket socket;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    /**
     * Volatile because cancel sets it on another thread, and run reads it after its loop ends.
     */
    private volatile boolean closed;
    final RfCommManager owner;

    public RfCommConnectedThread(RfCommManager owner, BluetoothSocket socket) {
        this.owner = owner;
        this.socket = socket;

        this.closed = false;

        // If getting a stream fails, the field that was not reached stays null; an output failure,
        // for example, leaves inputStream set and outputStream null.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }
        catch (IOException e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread", "mmInStream is null");
        }

        this.inputStream = in;
        this.outputStream = out;
    }

    public final void cancel()
    {
        this.closed = true;
        try {
            this.socket.close();
        } catch (IOException e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.cancel", "IOException  " + e);
        }
    }

    /**
     * Returns false when the stream write throws IOException. Before writing, the whole array is
     * hex-dumped to the conditional debug log.
     */
    public final boolean write(byte[] bytes) {
        boolean success = true;
        try {
            BeaconLog.logDebugConditional("RFCommManager", "ConnectedThread.write", "out:" + BinaryMessage.hexDump(bytes, bytes.length));

            this.outputStream.write(bytes);
        } catch (IOException e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.write", "IOException  " + e);

            success = false;
        }
        return success;
    }

    @Override
    public final void run() {
        byte[] buffer = new byte[4096];
        int cnt = 0;

        BeaconLog.logInfo("RFCommManager", "ConnectedThread.run", "start Rx tread");
        setName("ConnectedThread-" + this.socket.toString());

        while (true) {
            try {
                // A stream that has been missing since the constructor ends the loop at once, but
                // the close and disconnect steps below still run.
                if (this.inputStream == null) {
                    BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmInStream is null");
                    break;
                }

                // read blocks until data arrives, until the peer closes the link (which returns
                // -1), or until cancel closes the socket (which throws IOException).
                cnt = this.inputStream.read(buffer);

                if (cnt == -1)
                    break;
            }
            catch (IOException e) {
                BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "It is not problem: mmInStream read: IOException  " + e);
                break;
            }
            catch (Exception e) {
                BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmInStream read: Exception  " + e);
                break;
            }

            try {
                BeaconLog.logDebugConditional("RFCommManager", "ConnectedThread.run", "incoming size:" + cnt);
                BeaconLog.logDebugConditional("RFCommManager", "ConnectedThread.run", "in:" + BinaryMessage.hexDump(buffer, cnt));

                // Only the cnt bytes read are copied, for example 37 of the 4096-byte buffer, and
                // they are parsed as one message. A parse or delivery failure is logged and
                // reading goes on.
                BinaryMessage msg = BinaryMessage.parse(Arrays.copyOf(buffer, cnt));

                this.owner.session.onDataReceived(msg);
            } catch (Exception e) {
                BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "createBFMessage: Exception  " + e);
            }
        }

        // Each close has its own try, so a failure in one still lets the others run.
        try
        {
            if (this.inputStream != null)
                this.inputStream.close();
            else {
                BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmInStream is null");
            }
        } catch (Exception e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmInStream close: Exception  " + e);
        }

        try
        {
            if (this.outputStream != null)
                this.outputStream.close();
        }
        catch (Exception e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmOutStream close: Exception  " + e);
        }

        try
        {
            this.socket.close();
        }
        catch (Exception e) {
            BeaconLog.logErrorMessage("RFCommManager", "ConnectedThread.run", "mmSocket close: Exception  " + e);
        }

        // Reported after cleanup, unless this reader was cancelled for a newer link or a shutdown.
        if (!this.closed)
            ConnectionManagerCore.getInstance().onRfCommDisconnected();
        BeaconLog.logInfo("RFCommManager", "ConnectedThread.run", "end Rx tread");
    }

}
