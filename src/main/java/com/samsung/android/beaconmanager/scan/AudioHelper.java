package com.samsung.android.beaconmanager.scan;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.audiosync.AudioSyncDecoder;
import com.samsung.audiosync.MessageListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the shared AudioSyncDecoder running while at least one DataListener is registered. Each
 * decoded value is passed to every listener in listenerQueue.
 */
public final class AudioHelper {
    private final MessageListener audioListener;
    private static final String TAG = "AudioHelper";
    /**
     * AudioDataCallback also reads this list each time a message is decoded, walking a snapshot of
     * it. addListener and removeListener change it under this object's lock.
     */
    List<DataListener> listenerQueue;

    public AudioHelper() {
        super();
        this.audioListener = new AudioDataCallback(this);
        BeaconLog.logVerbose("AudioHelper", "AudioHelper", "");
        this.listenerQueue = new CopyOnWriteArrayList<DataListener>();
        this.listenerQueue.clear();
    }

    /**
     * Duplicates are refused, so one listener never gets the same value twice from a single
     * message.
     */
    private synchronized void addListener(DataListener listener) {
        if (this.listenerQueue != null && listener != null) {
            if(this.listenerQueue.contains(listener)) {
                BeaconLog.logErrorMessage("AudioHelper", "ReceiveData", "Listener already Included");
            }
            else {
                this.listenerQueue.add(listener);
            }
        }
        else {
            BeaconLog.logErrorMessage("AudioHelper", "addListener", "listener is null");
        }
    }

    private boolean startReceiveData() {
        BeaconLog.logDebug("AudioHelper", "StartReceiveData", "");
        boolean receiving = AudioSyncDecoder.getInstance().isRunning();
        if(receiving) {
            BeaconLog.logDebug("AudioHelper", "StartReceiveData", "already receiving");
            receiving = true;
        }
        else {
            AudioSyncDecoder.getInstance().resetGain();
            AudioSyncDecoder.getInstance().setSlowPolling();
            AudioSyncDecoder.getInstance().setListener(this.audioListener);
            receiving = AudioSyncDecoder.getInstance().start();
        }

        return receiving;
    }

    /**
     * Removing a listener that was never added is a silent no-op. Only a null listener is logged.
     */
    private synchronized void removeListener(DataListener listener) {
        if(this.listenerQueue != null && listener != null) {
            if(this.listenerQueue.contains(listener)) {
                this.listenerQueue.remove(listener);
            }
        }
        else {
            BeaconLog.logErrorMessage("AudioHelper", "removeListener", "listener is null");
        }
    }

    final synchronized void stopReceiveData() {
        BeaconLog.logDebug("AudioHelper", "StopReceiveData", "");
        if(AudioSyncDecoder.getInstance().isRunning()) {
            AudioSyncDecoder.getInstance().stop();
        }
    }

    /**
     * Listeners are dropped first, then the decoder is stopped if it is running.
     */
    public final synchronized void terminate() {
        BeaconLog.logVerbose("AudioHelper", "terminate", "");
        this.listenerQueue.clear();
        this.stopReceiveData();
    }

    /**
     * Starts the decoder if it is idle: gain is reset, slow polling is set and the callback is
     * attached before start. The listener is registered only once the decoder is running. Returns
     * false for a null listener or a failed start, and the queue is then unchanged.
     */
    public final synchronized boolean receiveData(DataListener listener) {
        boolean result = false;
        BeaconLog.logDebug("AudioHelper", "ReceiveData", "Call listener");
        if(listener == null) {
            BeaconLog.logErrorMessage("AudioHelper", "ReceiveData", "listener is Null");
        }
        else {
            BeaconLog.logDebug("AudioHelper", "StartReceiveData", "");
            boolean started = AudioSyncDecoder.getInstance().isRunning();
            if(!started) {
                AudioSyncDecoder.getInstance().resetGain();
                AudioSyncDecoder.getInstance().setSlowPolling();
                AudioSyncDecoder.getInstance().setListener(this.audioListener);
                started = AudioSyncDecoder.getInstance().start();
            }
            else {
                BeaconLog.logDebug("AudioHelper", "StartReceiveData", "already receiving");
                started = true;
            }

            if(!started) {
                BeaconLog.logErrorMessage("AudioHelper", "ReceiveData", "Listen fail");
            }
            else {
                this.addListener(listener);
                result = true;
            }
        }

        return result;
    }

    /**
     * Always returns true. The decoder is stopped only when the last listener leaves, so other
     * listeners keep receiving. It runs under the same lock as receiveData, so a listener added
     * meanwhile is never left with a stopped decoder.
     */
    public final synchronized boolean releaseListener(DataListener listener) {
        BeaconLog.logDebug("AudioHelper", "StopReceiveData", "");
        this.removeListener(listener);
        if(this.listenerQueue.size() == 0) {
            this.stopReceiveData();
        }
        return true;
    }
}
