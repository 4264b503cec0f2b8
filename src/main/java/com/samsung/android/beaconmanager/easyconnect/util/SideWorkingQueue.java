package com.samsung.android.beaconmanager.easyconnect.util;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background worker that runs the connection and message steps in the order they are posted,
 * off the main thread (a step may block, waiting for the account).
 */
public final class SideWorkingQueue {
    private static Handler handler;

    private static synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("SideWorkingQueue");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void post(Runnable task) {
        handler().post(task);
    }

    public static void postDelayed(Runnable task, long delayMs) {
        handler().postDelayed(task, delayMs);
    }
}
