/*
 * Receives audio data as a listener and posts each value to the TvLanguageSetup handler as a
 * MSG_DATA_RECEIVED message, so the value is handled by that handler rather than inside the
 * callback.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.os.Message;

import com.samsung.android.beaconmanager.scan.DataListener;
import com.samsung.android.beaconmanager.util.BeaconLog;

final class AudioDataForwarder implements DataListener {
    private final TvLanguageSetup owner;

    AudioDataForwarder(final TvLanguageSetup owner) {
        this.owner = owner;
    }

    @Override
    public final void onDataReceived(long data) {
        BeaconLog.logDebugConditional("TvLanguageSetup", "onDataReceived", "data:" + data);
        Message msg = this.owner.handler.obtainMessage(TvLanguageSetup.MSG_DATA_RECEIVED, 0, 0, data);
        this.owner.handler.sendMessage(msg);
    }
}
