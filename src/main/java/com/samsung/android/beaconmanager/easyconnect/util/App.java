package com.samsung.android.beaconmanager.easyconnect.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread: notifications to the screen go through post, and postDelayed
 * retries a step after a short pause.
 */
public final class App {
    private static final long RETRY_DELAY_MS = 1000;
    private static App instance;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task) {
        handler.postDelayed(task, RETRY_DELAY_MS);
    }
}
