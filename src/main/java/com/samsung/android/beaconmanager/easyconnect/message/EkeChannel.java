/*
 * Runs a handshake over a MessageTransporter and then encodes outgoing and decodes incoming data
 * through EkeClient, while itself acting as a MessageTransporter. sendSetupAndHello sends a server
 * hello. An incoming client hello is answered with a server ack, and a client ack that parses
 * posts a ReadyNotifier. After that, sendBytes encodes and frames data as EKE_CLIENT_SEND_0X1C,
 * and incoming EKE_SEVER_SEND_0X1B payloads are decoded and handed to responseSink. transporter
 * starts null, so setTransporter has to come before any send.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.easyconnect.util.SideWorkingQueue;

public final class EkeChannel implements MessageTransporter {
    private static String TAG = "EKEChannel";
    /**
     * Package-private so the notifier runnables can read it when they run. It may be null, in
     * which case they do nothing.
     */
    EkeCallback callback;
    private MessageTransporter transporter = null;
    private MessageManager responseSink = null;
    private boolean closed = false;
    private final String name;
    /**
     * Set to null by close, so every use here sits behind a closed check or inside a catch.
     */
    private EkeClient client;

    /**
     * The channel name becomes the pin argument of EkeClient, so the native session is set up
     * here, before any frame is sent.
     */
    public EkeChannel(String name, MessageManager aSink, EkeCallback callback) {
        this.responseSink = aSink;
        this.callback = callback;
        this.name = name;
        client = new EkeClient(name);
    }

    private void onConnected() {
        BeaconLog.logDebug(TAG, "onConnected", "");
        if (!closed) {
            sendSetupAndHello();
        }
    }

    private static void onDisconnected() {
        BeaconLog.logDebug(TAG, "onDisconnected", "");
    }

    /**
     * From now on, sendBytes returns false and incoming client hello, client ack and data frames
     * are dropped without touching the released client.
     */
    public final void close() {
        closed = true;
        client = null;
    }

    private void onServerError(String msg) {
        BeaconLog.logDebug(TAG, "onServerErrorWhileConnectionMaking:", msg + "");
        // The notifier runs later from SideWorkingQueue with a delay argument of 250, not inside
        // this call.
        SideWorkingQueue.postDelayed(new ServerErrorNotifier(this, msg), 250L);
    }

    private void onClientError(String msg) {
        BeaconLog.logDebug(TAG, "onClientErrorWhileConnectionMaking:", msg + "");
        SideWorkingQueue.postDelayed(new ClientErrorNotifier(this, msg), 250L);
    }

    /**
     * Dispatches by frame type. Types meant for the other side only log, and the handshake and
     * data types act only while the channel is open.
     */
    public final void onDataReceived(BinaryMessage message) {
        BeaconLog.logErrorMessage(TAG, "onDataRecved", message.type.name());

        switch (message.type) {
            case EKE_INITIAL_SETUP_0X11:
                if (!closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to server msg");
                }

                break;
            case EKE_SERVER_HELLO_0X12:
                if (!closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to server msg");
                }
                break;
            case EKE_CLIENT_HELLO_0X13:
                if (closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to client msg");
                    break;
                }

                // A nonzero state from the native parse counts as failure: the error is reported
                // with the type name and no ack is sent.
                if (0 != client.parseClientHello(message.getPayload())) {
                    onClientError(message.type.name());
                    break;
                }
                BinaryMessage responseMsg = new BinaryMessage(MessageType.EKE_SERVER_ACK_0X14, client.createServerAck());
                transporter.sendBytes(responseMsg.toBytes());
                break;
            case EKE_SERVER_ACK_0X14:
                if (!closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to server msg");
                }
                break;
            case EKE_CLIENT_ACK_0X15:
                if (closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to client msg");
                    break;
                }

                if (0 != client.parseClientAck(message.getPayload())) {
                    onClientError(message.type.name());
                    break;
                }
                BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's ready on Client. call :" + callback);
                // Readiness reaches the callback through the queue, the same way errors do.
                SideWorkingQueue.postDelayed(new ReadyNotifier(this), 250L);
                break;
            case EKE_SEVER_SEND_0X1B:
                if (closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to client msg");
                    break;
                }

                byte payload[] = message.getPayload();
                // The decoded bytes go to MessageManager.createMessage, and the result is queued
                // on responseSink.
                payload = client.parseClientMsg(payload);
                responseSink.enqueue(MessageManager.createMessage(payload));
                break;
            case EKE_CLIENT_SEND_0X1C:
                if (!closed) {
                    BeaconLog.logErrorMessage(TAG, "onDataRecved", "it's to server msg");
                }

                payload = message.getPayload();
                responseSink.enqueue(MessageManager.createMessage(null));
                break;
        }

    }
    
    public final void setTransporter(MessageTransporter transporter)
    {
        BeaconLog.logDebug(TAG, "setRealTransporter", "");
        this.transporter = transporter;
    }
    
    /**
     * Turns data into a String with the platform default charset before encoding, then sends the
     * framed record and returns the transporter's result. data must be non-null because its length
     * is logged first.
     */
    @Override
    public final boolean sendBytes(byte[] data)
    {
        BeaconLog.logDebug(TAG, "sendMessageInByte", "data = " + data.length);
        
        if (closed) return false;
        
        byte[] m = client.generateServerMsg(new String(data));
        
        BinaryMessage msg = new BinaryMessage(MessageType.EKE_CLIENT_SEND_0X1C, m);
        return transporter.sendBytes(msg.toBytes());
    }

    /**
     * The same encoding that sendBytes uses, without framing or sending.
     */
    private byte[] encode(byte[] data) {
        return client.generateServerMsg(new String(data));
    }

    /**
     * The same decoding that EKE_SEVER_SEND_0X1B frames get, without queuing.
     */
    private byte[] decode(byte[] data) {
        return client.parseClientMsg(data);
    }

    private static byte[] nullPayload() {
        return null;
    }

    private static byte[] nullResponse() {
        return null;
    }


    /**
     * Any exception, such as one from a null transporter or from a client released by close, is
     * caught and reported through onClientError with the server hello type name.
     */
    public final void sendSetupAndHello()
    {
        BeaconLog.logDebug(TAG, "sendSetupAndHello", "");

        try {
            BinaryMessage message;
            message = new BinaryMessage(MessageType.EKE_SERVER_HELLO_0X12, client.createServerHello());
            transporter.sendBytes(message.toBytes());
        } catch (Exception e) {
            e.printStackTrace();
            onClientError(MessageType.EKE_SERVER_HELLO_0X12.name());
        }
    }
}
