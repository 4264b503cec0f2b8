/*
 * Singleton that turns message bits into audio with SoundNFCWrapper.encodeToBuffer and plays them
 * on a streaming mono 16-bit AudioTrack at 44100 Hz. Each playback runs on its own PlayRunnable
 * thread, which writes the encoded samples a given number of times. The playing flag makes
 * encodeBits and playSamples do nothing while a playback is under way.
 */
package com.samsung.audiosync;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

public final class AudioSyncTransmitter {
    private static final int SAMPLE_RATE = 44100;
    private static volatile AudioSyncTransmitter instance = null;
    private Thread thread = null;
    private int bufferSize = 0;
    AudioTrack track = null;
    short[] encodedSamples = null;
    volatile boolean playing = false;

    private AudioSyncTransmitter() {
        this.bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Streaming mode, so writes block until they are queued.
        this.track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, this.bufferSize, AudioTrack.MODE_STREAM);
    }

    /**
     * The writes play the samples count times back to back; playing turns false only after stop().
     */
    void playRepeated(int count) {
        this.playing = true;
        this.track.play();
        for (int i = 0; i < count; i++) {
            this.track.write(this.encodedSamples, 0, this.encodedSamples.length);
        }
        this.track.stop();
        this.playing = false;
    }

    /**
     * Clamps val to 0..2^n-1 for n message bits and left-pads its binary form to n digits, one
     * sample per bit. With n = 4, 20 becomes 15, giving "1111", and 5 becomes "101", padded to
     * "0101", giving {0,1,0,1}. A null encoding starts no playback.
     */
    private void encodeBits(long val, int repeatCount) {
        if (!this.playing) {
            if (val < 0) {
                val = 0;
            }
            long maxVal = ((long) Math.pow(2.0d, SoundNFCWrapper.getNBitsMessage())) - 1;
            if (val > maxVal) {
                val = maxVal;
            }
            String s = Long.toBinaryString(val);
            while (true) {
                if (s.length() >= SoundNFCWrapper.getNBitsMessage()) {
                    short[] samples = new short[SoundNFCWrapper.getNBitsMessage()];
                    for (int i = 0; i < SoundNFCWrapper.getNBitsMessage(); i++) {
                        samples[i] = 0;
                        if (Character.getNumericValue(s.charAt(i)) == 1) {
                            samples[i] = 1;
                        }
                    }
                    this.encodedSamples = SoundNFCWrapper.encodeToBuffer(samples);
                    if (this.encodedSamples != null) {
                        startPlayback(repeatCount);
                        return;
                    }
                    return;
                }
                s = "0" + s;
            }
        }
    }

    private void playSamples(short[] samples, int repeatCount) {
        if (!this.playing) {
            this.encodedSamples = SoundNFCWrapper.encodeToBuffer(samples);
            if (this.encodedSamples != null) {
                startPlayback(repeatCount);
            }
        }
    }

    private boolean isPlaying() {
        return this.playing;
    }

    private static AudioSyncTransmitter getInstance() {
        if (instance == null) {
            instance = new AudioSyncTransmitter();
        }
        return instance;
    }

    private void startPlayback(int repeatCount) {
        // A new thread is made for each playback; playing is set by that thread once it runs.
        this.thread = new Thread(new PlayRunnable(this, repeatCount));
        this.thread.start();
    }

    private void clearPlaying() {
        this.playing = false;
    }

    private static int getMessageBits() {
        return SoundNFCWrapper.getNBitsMessage();
    }
}
