package com.samsung.android.beaconmanager.tvmanager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Runs the language setup's steps on the main thread: MSG_AUDIO_TIMEOUT ends audio listening (with
 * the matched address, advertising starts; without one, the listen timed out), MSG_DATA_RECEIVED
 * hands on decoded audio data, MSG_ADVERTISE_TIMEOUT ends the advertisement.
 */
final class TvLanguageHandler extends Handler {
    final TvLanguageSetup setup;

    TvLanguageHandler(TvLanguageSetup setup) {
        super(Looper.getMainLooper());
        this.setup = setup;
    }

    @Override
    public final void handleMessage(Message msg) {
        BeaconLog.logDebug("TvLanguageSetup", "handleMessage", "" + msg.what);
        switch (msg.what) {
            case TvLanguageSetup.MSG_AUDIO_TIMEOUT:
                if (msg.obj == null) {
                    this.setup.resetState();
                } else {
                    this.setup.setCurrentSetupAddress((String) msg.obj);
                    this.setup.startAdvertising();
                }
                this.setup.stopListenAudioData();
                break;
            case TvLanguageSetup.MSG_DATA_RECEIVED:
                this.setup.handleAudioData((Long) msg.obj);
                break;
            case TvLanguageSetup.MSG_ADVERTISE_TIMEOUT:
                this.setup.stopAdvertising();
                this.setup.resetState();
                break;
            default:
                break;
        }
    }
}
