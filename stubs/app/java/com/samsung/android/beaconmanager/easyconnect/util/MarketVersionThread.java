/*
 * Stand-in for the app store's version query (not rebuilt): it answers "not available" (1) to the
 * handler unless a run has said the store offers the app (0).
 */
package com.samsung.android.beaconmanager.easyconnect.util;

import android.os.Handler;

public final class MarketVersionThread extends Thread {
    /** Whether the store offers the app; set only by a run. */
    public static volatile boolean available;
    private final Handler handler;

    public MarketVersionThread(Handler handler, String packageName, String language) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(available ? 0 : 1);
    }
}
