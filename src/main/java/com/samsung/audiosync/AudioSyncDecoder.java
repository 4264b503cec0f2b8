/*
 * Singleton that records mono 16-bit audio and decodes sound-encoded messages from it with
 * SoundNFCWrapper. start() creates an AudioRecord, opens the wrapper and runs decodeLoop on a
 * DecodeRunnable thread; the loop fills a window of sampleRate times gain samples, decodes each
 * full window with the shared bit buffer and tells the message or error listener. stop() hands
 * shutdown to a StopThread that sets stopped, joins the loop and calls closeDecoder. The stopped
 * flag ends the loop, and idle turns true only after cleanup, which start() waits for.
 */
package com.samsung.audiosync;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Environment;
import android.util.Log;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public final class AudioSyncDecoder {
    private static final int DEFAULT_SOURCE = 5;
    private static final double THRESHOLD = 0.5d;
    /**
     * The loop quits after more than this many empty reads in a row, each followed by a 100 ms
     * sleep, so about 1.1 seconds without audio ends decoding.
     */
    private static final int MAX_IDLE_READS = 10;
    private static final int LOOP_DELAY_MS = 100;
    private static final int SAMPLE_RATE = 44100;
    private static volatile AudioSyncDecoder instance = null;
    private AudioRecord recorder = null;
    /**
     * Sized to one short per message bit and passed to each decode; it also serves as the lock
     * that keeps decodes and readers from overlapping.
     */
    volatile short[] buffer = new short[SoundNFCWrapper.getNBitsMessage()];
    /**
     * Size in bytes from getMinBufferSize; decodeLoop halves it to size its read array in 16-bit
     * samples.
     */
    int bufferSize = 0;
    volatile boolean stopped = true;
    MessageListener listener = null;
    ErrorListener errorListener = null;
    CompletionListener completionListener = null;
    Thread thread = null;
    /**
     * Pause after every decode attempt; setSlowPolling raises it from 100 to 500 ms.
     */
    volatile int sleepMs = LOOP_DELAY_MS;
    volatile int sampleRate = SAMPLE_RATE;
    /**
     * Scales the decode window: at 44100 Hz and gain 1.0 the window is 44100 samples, one second
     * of audio.
     */
    volatile double gain = 1.0d;
    private volatile int audioSource = DEFAULT_SOURCE;
    volatile boolean dumping = false;
    /**
     * True once a decode session has fully cleaned up; start() will not open a new recorder until
     * it is set.
     */
    volatile boolean idle = true;
    DataOutputStream dumpStream = null;
    /**
     * Returns how many samples were read, or 0 when there is no recorder, no array, or the read
     * throws; a negative result from AudioRecord.read passes through, and the loop treats it like
     * an empty read.
     */
    private int readSamples(short[] samples) {
        int n = 0;
        if (recorder != null && samples != null && samples.length > 0) {
            try {
                n = recorder.read(samples, 0, samples.length);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return n;
    }

    public static synchronized AudioSyncDecoder getInstance() {
        if (instance == null) {
            instance = new AudioSyncDecoder();
        }
        return instance;
    }

    private AudioSyncDecoder setCompletionListener(CompletionListener l) {
        completionListener = l;
        return this;
    }

    private AudioSyncDecoder setErrorListener(ErrorListener l) {
        errorListener = l;
        return this;
    }

    private void setAudioSource(int source) {
        audioSource = source;
    }

    private void setSampleRate(int rate) {
        sampleRate = rate;
    }

    private void startDump() {
        dumping = true;
        try {
            File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiosync.pcm");
            if (f.exists()) {
                f.delete();
            }
            dumpStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
        } catch (Exception ex) {
            dumpStream = null;
            dumping = false;
            Log.i("audiosync", "PCM dump failed (have you added WRITE_EXTERNAL_STORAGE permission?)");
        }
    }

    private void stopDump() {
        dumping = false;
    }

    private short[] copyBuffer() {
        short[] copy;
        // Cloning under the lock gives a copy that no decode is writing to halfway.
        synchronized (buffer) {
            copy = buffer.clone();
        }
        return copy;
    }

    private static int getMessageBits() {
        return SoundNFCWrapper.getNBitsMessage();
    }

    private void startRecorder() {
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception ex) {
            recorder = null;
            ex.printStackTrace();
            return;
        }
        try {
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isRecording() {
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    private void releaseRecorder() {
        if (recorder != null) {
            try {
                // An already stopped recorder skips stop(). release() always runs.
                if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    recorder.stop();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Creates and starts a recorder and reports true only if it ends up initialized and recording;
     * on failure the half-made recorder is released, and on success the wrapper is opened. start()
     * performs the same steps inline.
     */
    private boolean tryStartRecording() {
        boolean started;
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception ex) {
            recorder = null;
            ex.printStackTrace();
        }
        // Only start recording when the recorder could be created
        if (recorder != null) {
            try {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.startRecording();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            started = false;
        } else {
            started = true;
        }
        if (!started) {
            releaseRecorder();
            return false;
        }
        SoundNFCWrapper.open();
        return true;
    }

    /**
     * Undoes a session: closes the wrapper, releases the recorder and, if a dump was running,
     * flushes and closes the file. releaseRecorder nulls the recorder, so a second call in the
     * same session finds nothing to release.
     */
    final void closeDecoder() {
        try {
            SoundNFCWrapper.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        releaseRecorder();
        if (dumping && dumpStream != null) {
            try {
                dumpStream.flush();
                dumpStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private String getBitString() {
        // Each short is appended in decimal, so bits {1,0,1,1} give "1011".
        StringBuffer s = new StringBuffer();
        if (buffer != null) {
            try {
                synchronized (buffer) {
                    for (int i = 0; i < buffer.length; i++) {
                        s.append(String.valueOf(buffer[i]));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return s.toString();
    }

    void decodeLoop() {
        try {
            // bufferSize counts bytes and each sample takes two, so 4096 bytes give a 2048-sample
            // read array.
            short[] samples = new short[(bufferSize / 2)];
            short[] decoderSamples = new short[(int) (sampleRate * gain)];
            int pos = 0;
            int sleepCount = 0;
            while (!stopped) {
                // A full window is decoded before the next read, then refilled from position 0.
                if (pos >= decoderSamples.length) {
                    int len;
                    synchronized (buffer) {
                        len = SoundNFCWrapper.decodeFromBuffer(decoderSamples, buffer);
                    }
                    // A length above 0 counts as a message; 0 or less goes to the error listener.
                    if (len > 0) {
                        if (listener != null) {
                            listener.onMessage();
                        }
                    } else if (errorListener != null) {
                        errorListener.onError();
                    }
                    Thread.sleep(sleepMs);
                    pos = 0;
                }
                int n = readSamples(samples);
                // The whole read array is written, not only the n samples just read.
                if (dumping) {
                    try {
                        for (short writeShort : samples) {
                            dumpStream.writeShort(writeShort);
                        }
                        dumpStream.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (n > 0) {
                    int length = decoderSamples.length - pos;
                    // Samples past the window end are dropped: at pos 43000 of 44100, a read of
                    // 2048 copies only 1100.
                    if (n >= length) {
                        n = length;
                    }
                    System.arraycopy(samples, 0, decoderSamples, pos, n);
                    pos += n;
                    sleepCount = 0;
                } else {
                    Thread.sleep(LOOP_DELAY_MS);
                    sleepCount++;
                }
                if (sleepCount > MAX_IDLE_READS) {
                    break;
                }
            }
        } catch (Exception ex) {
            // An interrupt during a sleep, or any other failure, ends the loop the same way as
            // stopping.
            ex.printStackTrace();
        }
        // Cleanup runs before idle is set, so a waiting start() only goes on once the recorder and
        // wrapper are closed.
        stopped = true;
        closeDecoder();
        idle = true;
    }

    public final AudioSyncDecoder setListener(MessageListener l) {
        listener = l;
        return this;
    }

    public final void resetGain() {
        gain = 1.0d;
    }

    public final void setSlowPolling() {
        sleepMs = 500;
    }

    /**
     * Returns false while a session runs. If the previous loop is still cleaning up, it polls idle
     * up to 10 times, 100 ms apart (about one second), and gives up if idle never turns true.
     */
    public final boolean start() {
        if (!stopped) {
            return false;
        }
        if (!idle) {
            int i = 0;
            while (i < 10) {
                try {
                    Thread.sleep(LOOP_DELAY_MS);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                    break;
                }
                if (idle) {
                    break;
                }
                i++;
            }
        }
        if (!idle) {
            return false;
        }
        boolean rv;
        try {
            bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize);
        } catch (Exception ex) {
            recorder = null;
            ex.printStackTrace();
        }
        // Only start recording when the recorder could be created
        if (recorder != null) {
            try {
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    recorder.startRecording();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED || recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            rv = false;
        } else {
            rv = true;
        }
        if (!rv) {
            releaseRecorder();
            return false;
        }
        SoundNFCWrapper.open();
        try {
            thread = new Thread(new DecodeRunnable(this));
            // stopped and idle are cleared before the thread starts; otherwise decodeLoop could see
            // stopped set and exit at once, or set idle before it is cleared here.
            stopped = false;
            idle = false;
            thread.start();
            return true;
        } catch (Exception ex) {
            // If the thread cannot be created or started, the flags and resources go back to the
            // stopped state.
            stopped = true;
            closeDecoder();
            idle = true;
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns at once; cleanup and the completion callback happen on a StopThread.
     */
    public final void stop() {
        new StopThread(this).start();
    }

    public final boolean isRunning() {
        return !stopped;
    }

    /**
     * Parses the bit string in base 2, so "1011" gives 11; the result is -1 when parsing fails,
     * for example on an empty string, a digit other than 0 or 1, or a number too large for a long.
     */
    public final long readBits() {
        long value;
        try {
            value = Long.parseLong(getBitString(), 2);
        } catch (Exception ex) {
            value = -1;
            ex.printStackTrace();
        }
        return value;
    }
}
