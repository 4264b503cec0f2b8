/*
 * Stand-in for the vendor's native sound codec, which carries a short bit message in audio.
 * A small real codec: a frame is two sync symbols, then one symbol a bit, each symbol a tone of
 * SYMBOL_SAMPLES samples at 44.1 kHz (sync, zero or one frequency). The decoder finds the sync in
 * a window of samples and reads the bits by comparing tone energies (Goertzel).
 */
package com.samsung.audiosync.soundnfc;

public final class SoundNFCWrapper {
    private static final int BITS = 32;
    private static final int SAMPLE_RATE = 44100;
    private static final int SYMBOL_SAMPLES = 1024;
    private static final int SYNC_SYMBOLS = 2;
    private static final int SEARCH_STEP = 32;
    private static final double SYNC_HZ = 2000;
    private static final double ZERO_HZ = 4000;
    private static final double ONE_HZ = 6000;
    private static final double AMPLITUDE = 12000;
    private static volatile boolean opened;

    public static int getNBitsMessage() {
        return BITS;
    }

    public static void open() {
        opened = true;
    }

    public static void close() {
        opened = false;
    }

    /** bits holds one 0 or 1 a short, most significant first; returns the samples to play. */
    public static short[] encodeToBuffer(short[] bits) {
        if (bits == null || bits.length != BITS) {
            return null;
        }
        short[] out = new short[(SYNC_SYMBOLS + BITS) * SYMBOL_SAMPLES];
        for (int s = 0; s < SYNC_SYMBOLS + BITS; s++) {
            double hz = s < SYNC_SYMBOLS ? SYNC_HZ : (bits[s - SYNC_SYMBOLS] != 0 ? ONE_HZ : ZERO_HZ);
            for (int i = 0; i < SYMBOL_SAMPLES; i++) {
                out[s * SYMBOL_SAMPLES + i] = (short) (AMPLITUDE * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE));
            }
        }
        return out;
    }

    /** Decodes the first whole frame in samples into bits; returns the bit count, or 0. */
    public static int decodeFromBuffer(short[] samples, short[] bits) {
        if (!opened || samples == null || bits == null || bits.length < BITS) {
            return 0;
        }
        int frame = (SYNC_SYMBOLS + BITS) * SYMBOL_SAMPLES;
        for (int start = 0; start + frame <= samples.length; start += SEARCH_STEP) {
            if (!isSync(samples, start) || !isSync(samples, start + SYMBOL_SAMPLES)) {
                continue;
            }
            // Slide to where the sync tone is strongest, then read each bit symbol.
            int best = start;
            for (int off = start; off < start + SYMBOL_SAMPLES && off + frame <= samples.length; off += SEARCH_STEP) {
                if (energy(samples, off, SYNC_HZ) > energy(samples, best, SYNC_HZ)) {
                    best = off;
                }
            }
            int data = best + SYNC_SYMBOLS * SYMBOL_SAMPLES;
            for (int b = 0; b < BITS; b++) {
                int at = data + b * SYMBOL_SAMPLES;
                bits[b] = (short) (energy(samples, at, ONE_HZ) > energy(samples, at, ZERO_HZ) ? 1 : 0);
            }
            return BITS;
        }
        return 0;
    }

    private static boolean isSync(short[] samples, int at) {
        double sync = energy(samples, at, SYNC_HZ);
        return sync > 4 * (energy(samples, at, ZERO_HZ) + energy(samples, at, ONE_HZ))
                && sync > SYMBOL_SAMPLES * (double) SYMBOL_SAMPLES * 1000;
    }

    private static double energy(short[] samples, int at, double hz) {
        double coeff = 2 * Math.cos(2 * Math.PI * hz / SAMPLE_RATE);
        double s1 = 0;
        double s2 = 0;
        for (int i = 0; i < SYMBOL_SAMPLES; i++) {
            double s0 = samples[at + i] + coeff * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - coeff * s1 * s2;
    }
}
