/*
 * Passes values received through the shared AudioSyncReceiver singleton on to any number of
 * registered listeners. Registering a listener through startReceiveData sets up and starts the
 * receiver only if it is not already receiving, and then adds the listener. On each notification,
 * the receiver's change callback reads the received value once and hands that same number to every
 * non-null listener. Removing the last listener, or calling terminate, stops the receiver if it is
 * running. Registration, removal and stopping are synchronized on this instance, so they never
 * interleave with each other.
 */
package com.samsung.android.beaconmanager.helper;

import android.content.Context;

import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.audiosync.AudioSyncReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudioHelper {
    private static final String TAG = "AudioHelper";

    public interface IAudioDataListener {
        void onDataReceived(long recvData);
    }
    
    /**
     * Holds no duplicates, and an empty list is what tells stopReceiveData(listener) to stop the
     * receiver.
     */
    private List<IAudioDataListener> mListenerQueue;
    
    /**
     * Installed on the receiver only when this class itself starts it. Delivery does not take this
     * object's lock. The null branch stops the receiver instead of delivering anything.
     */
    private final AudioSyncReceiver.OnChangeListener audioListener = new AudioSyncReceiver.OnChangeListener() {
            @Override
            public void onReceive() {
                if (mListenerQueue == null) {
                    DLog.e(TAG, "onReceive", "mListenerQueue is null.");
                    stopReceiveData();
                } else {
                    DLog.d(TAG, "onReceive", "mListenerQueue count:"+mListenerQueue.size());
                    long recvData = AudioSyncReceiver.getInstance().getReceivedValue();
                    for (IAudioDataListener mlistener : mListenerQueue) {
                        if (mlistener != null) {
                            mlistener.onDataReceived(recvData);
                        }
                    }
                }
            }
        };
    
    public AudioHelper(Context context) {
        DLog.v(TAG, "AudioHelper", "");
        
        // Delivery walks a snapshot, so a listener may be added or removed meanwhile, also from
        // inside its own callback.
        mListenerQueue = new CopyOnWriteArrayList<IAudioDataListener>();
        mListenerQueue.clear();
    }

    public synchronized void terminate() {
        DLog.v(TAG, "terminate", "");
        mListenerQueue.clear();
        stopReceiveData();
    }

    /**
     * Returns false and registers nothing when the listener is null or the receiver fails to
     * start. The receiver is started before the listener is added, so a failed start leaves the
     * list unchanged. A listener that is already present keeps its single entry but still gets
     * true.
     */
    public synchronized boolean startReceiveData(IAudioDataListener listener) {
        boolean bRet = false;
        DLog.d(TAG, "ReceiveData", "Call listener");
        if (listener == null) {
            DLog.e(TAG, "ReceiveData", "listener is Null");
        } else if (startReceiveData() != true) {
            DLog.e(TAG, "ReceiveData", "Listen fail");
        } else {
            addListener(listener);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Always returns true. A null or unknown listener removes nothing, but the receiver is still
     * stopped if the list is already empty. It runs under the same lock as startReceiveData, so a
     * listener added meanwhile is never left with a stopped receiver.
     */
    public synchronized boolean stopReceiveData(IAudioDataListener listener) {
        DLog.d(TAG, "StopReceiveData", "");
        removeListener(listener);
        if (mListenerQueue.size() == 0)
            stopReceiveData();
        return true;
    }

    private synchronized void addListener(IAudioDataListener listener) {
        if (mListenerQueue != null && listener != null) {
            if (mListenerQueue.contains(listener)) {
                DLog.e(TAG, "ReceiveData", "Listener already Included");
            } else {
                mListenerQueue.add(listener);
            }
        } else {
            DLog.e(TAG, "addListener", "listener is null");
        }
    }

    private synchronized void removeListener(IAudioDataListener listener) {
        if (mListenerQueue != null && listener != null) {
            if (mListenerQueue.contains(listener)) {
                mListenerQueue.remove(listener);
            }
        } else {
            DLog.e(TAG, "removeListener", "listener is null");
        }
    }

    /**
     * Checks isReceiving first, so calling this when nothing is running, as terminate or an
     * emptied list may do, leaves the receiver alone.
     */
    private synchronized void stopReceiveData() {
        DLog.d(TAG, "StopReceiveData", "");
        if (AudioSyncReceiver.getInstance().isReceiving() == true) {
            AudioSyncReceiver.getInstance().stopReceiver();
        }
    }

    /**
     * Not synchronized itself, but its only caller holds the lock. When the receiver is already
     * running, it returns true without reapplying the buffer size, the wait time or the change
     * listener, so whatever settings and callback are in place stay as they are.
     */
    private boolean startReceiveData() {
        boolean bRet = false;
        
        DLog.d(TAG, "StartReceiveData", "");
        if (AudioSyncReceiver.getInstance().isReceiving() == true) {
            DLog.d(TAG, "StartReceiveData", "already receiving");
            bRet = true;
        } else {
            AudioSyncReceiver.getInstance().setBufSize(1.0);
            AudioSyncReceiver.getInstance().setWaitTime(500);
            AudioSyncReceiver.getInstance().setOnChangeListener(audioListener);
            bRet = AudioSyncReceiver.getInstance().startReceiver();
        }
        
        return bRet;
    }
}
