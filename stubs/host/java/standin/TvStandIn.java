/*
 * Stand-in for a TV, the device on the other side of the beacon manager. It plays the TV's part
 * on Robolectric's shadows: the audio code it sounds from its speaker (into the AudioRecord
 * source).
 */
package standin;

import com.samsung.audiosync.soundnfc.SoundNFCWrapper;

import org.robolectric.shadows.ShadowAudioRecord;

public final class TvStandIn {
    /** Sounds code (32 bits) once, then silence, as the phone's microphone hears it. */
    public static void playAudioCode(long code) {
        short[] bits = new short[SoundNFCWrapper.getNBitsMessage()];
        for (int i = 0; i < bits.length; i++) {
            bits[i] = (short) ((code >>> (bits.length - 1 - i)) & 1);
        }
        final short[] sound = SoundNFCWrapper.encodeToBuffer(bits);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int played;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = played < sound.length ? sound[played++] : 0;
                }
                return size;
            }
        });
    }

    /** The microphone delivers no samples at all. */
    public static void muteMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                return 0;
            }
        });
    }
}
