/*
 * Runs AudioSyncDecoder.decodeLoop on the thread that start() creates; run returns when the loop
 * ends.
 */
package com.samsung.audiosync;

final class DecodeRunnable implements Runnable {
    final AudioSyncDecoder owner;

    DecodeRunnable(AudioSyncDecoder outer) {
        owner = outer;
    }

    @Override
    public final void run() {
        owner.decodeLoop();
    }
}
