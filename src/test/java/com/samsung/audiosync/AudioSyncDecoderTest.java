package com.samsung.audiosync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.beaconmanager.scan.AudioHelper;
import com.samsung.android.beaconmanager.scan.DataListener;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.TvStandIn;

@RunWith(RobolectricTestRunner.class)
public class AudioSyncDecoderTest {
    private final AudioHelper audioHelper = new AudioHelper();

    /**
     * Terminating the helper and clearing the microphone source keeps one test's decoder and audio
     * out of the next.
     */
    @After
    public void tearDown() {
        audioHelper.terminate();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void codePlayedIntoTheMicrophoneReachesTheListener() throws Exception {
        final BlockingQueue<Long> received = new ArrayBlockingQueue<>(4);
        // The code is queued in the microphone before any listener registers, so it is read only
        // after receiveData starts decoding.
        TvStandIn.playAudioCode(0x5A3C0F01L);

        assertTrue(audioHelper.receiveData(new DataListener() {
            @Override
            public void onDataReceived(long data) {
                received.offer(data);
            }
        }));

        // poll waits up to 10 seconds and yields null on timeout, which then fails the equality
        // check.
        Long code = received.poll(10, TimeUnit.SECONDS);
        assertEquals(Long.valueOf(0x5A3C0F01L), code);
    }

    @Test
    public void aListenerThatLeavesInItsCallbackLetsTheOthersHearTheCode() throws Exception {
        final BlockingQueue<Long> received = new ArrayBlockingQueue<>(16);
        DataListener hearing = new DataListener() {
            @Override
            public void onDataReceived(long data) {
                received.offer(data);
            }
        };

        // This listener removes itself during delivery, yet the listeners registered after it must
        // still be called with the code.
        assertTrue(audioHelper.receiveData(new DataListener() {
            @Override
            public void onDataReceived(long data) {
                audioHelper.releaseListener(this);
            }
        }));
        assertTrue(audioHelper.receiveData(hearing));
        assertTrue(audioHelper.receiveData(new DataListener() {
            @Override
            public void onDataReceived(long data) {
            }
        }));
        TvStandIn.playAudioCode(0x5A3C0F01L);

        assertEquals(Long.valueOf(0x5A3C0F01L), received.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void silenceDecodesNothingAndTheDecoderStopsByItself() throws Exception {
        final BlockingQueue<Long> received = new ArrayBlockingQueue<>(4);
        TvStandIn.muteMicrophone();

        assertTrue(audioHelper.receiveData(new DataListener() {
            @Override
            public void onDataReceived(long data) {
                received.offer(data);
            }
        }));

        // Three seconds of silence must bring no callback, and by then the decoder singleton must
        // report stopped without terminate being called.
        assertEquals(null, received.poll(3, TimeUnit.SECONDS));
        assertTrue(!AudioSyncDecoder.getInstance().isRunning());
    }
}
