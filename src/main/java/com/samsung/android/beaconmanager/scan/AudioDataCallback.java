/*
 * Forwards messages from the audio decoder to AudioHelper's listeners. On each message it reads
 * one value from the decoder and passes that same value to every non-null listener in the queue.
 * If the queue is null, it stops the decoder instead.
 */
package com.samsung.android.beaconmanager.scan;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.audiosync.AudioSyncDecoder;
import com.samsung.audiosync.MessageListener;


final class AudioDataCallback implements MessageListener {
    final AudioHelper owner;

    AudioDataCallback(AudioHelper owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void onMessage() {
        if(owner.listenerQueue == null) {
            BeaconLog.logErrorMessage("AudioHelper", "onReceive", "mListenerQueue is null.");
            owner.stopReceiveData();
        }
        else {
            long dataVal;
            BeaconLog.logDebug("AudioHelper", "onReceive", "mListenerQueue count:" + owner.listenerQueue.size());
            // The value is read once per message, so every listener in the loop gets the same
            // value.
            dataVal = AudioSyncDecoder.getInstance().readBits();

            for (DataListener listener : owner.listenerQueue) {
                if(listener == null) {
                    continue;
                }

                listener.onDataReceived(dataVal);
            }
        }
    }
}
