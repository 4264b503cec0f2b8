/*
 * Carries a repeat count into the transmitter's playback thread, which plays the current encoded
 * samples that many times and then clears the playing flag.
 */
package com.samsung.audiosync;

final class PlayRunnable implements Runnable {
    final AudioSyncTransmitter owner;
    private final int repeatCount;

    PlayRunnable(AudioSyncTransmitter outer, int count) {
        owner = outer;
        repeatCount = count;
    }

    @Override
    public final void run() {
        owner.playRepeated(repeatCount);
    }
}
