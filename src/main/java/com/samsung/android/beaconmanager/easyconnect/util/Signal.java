package com.samsung.android.beaconmanager.easyconnect.util;

/**
 * A latched one-shot signal: waitSignal returns once signal has been called, before or after the
 * wait, or when the wait times out.
 */
public final class Signal {
    private static final long TIMEOUT_MS = 30000;
    private boolean signalled;

    public synchronized void waitSignal() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!signalled) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                break;
            }
        }
        signalled = false;
    }

    public synchronized void signal() {
        signalled = true;
        notifyAll();
    }
}
