/*
 * Runs a setup handshake with a TV known by its Bluetooth address, in one of two modes chosen by
 * the static advertisingSupported flag. In advertise mode, startLanguageSetup records the address
 * as the current target and starts a BLE advertisement carrying the phone's language, country and
 * an encoded form of that address, with a 10-second timeout. In audio mode, it registers an
 * AudioDataForwarder with the app control manager, and values arrive on the handler as
 * MSG_DATA_RECEIVED. handleAudioData matches a value against a short candidate list and posts a
 * match as MSG_AUDIO_TIMEOUT carrying the address. Candidates and the target are guarded by this
 * object's lock.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.samsung.android.beaconmanager.BeaconManager;
import com.samsung.android.beaconmanager.scan.DataListener;
import com.samsung.android.beaconmanager.tvmanager.bluetooth.BleAdvertiseHelper;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.FeatureUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public final class TvLanguageSetup {
    private static final String TAG = "TvLanguageSetup";

    private static final int RESULT_IGNORED = 1;

    /**
     * These message codes are package-visible so that AudioDataForwarder and the handler share
     * them with this class.
     */
    static final int MSG_AUDIO_TIMEOUT = 2;
    static final int MSG_DATA_RECEIVED = 3;
    static final int MSG_ADVERTISE_TIMEOUT = 4;

    private static final int AUDIO_TIMEOUT_MS = 10 * 1000;

    private static final int ADVERTISE_TIMEOUT_MS = 10 * 1000;

    /**
     * The 14 bytes are 4 header bytes, at most 4 bytes of language and country together, and 6
     * address bytes, as buildAdvData lays them out.
     */
    private static final int ADV_DATA_LENGTH = 14;

    /**
     * Chooses the mode in startLanguageSetup: true advertises over BLE and false listens for audio
     * data. It is static, so every instance shares it.
     */
    private static boolean advertisingSupported = false;

    /**
     * Cap on the candidate list; at this size addCandidate drops the oldest entry before adding.
     */
    private static int MAX_CANDIDATES = 5;

    private Context context = null;
    /**
     * Address of the TV being set up by advertising; while it is non-null, isIgnorePacketCase
     * refuses every new start. It is accessed through synchronized methods.
     */
    private String currentSetupAddress = null;
    /**
     * Recent TV addresses in insertion order, oldest first, at most MAX_CANDIDATES long.
     */
    ArrayList<String> candidates = new ArrayList<String>();

    private BleAdvertiseHelper advertiseHelper = null;
    /**
     * Static, so one flag tracks the listener registration across all instances;
     * stopListenAudioData releases the listener only when this is true.
     */
    private static boolean audioListening = false;

    /*
     * scenario:
     * 1. TV sends the last 2 bytes of it's BT address
     * 2. Phone setup TV if it detects it's last 2 byte match the credential of the TV.
     */
    private final DataListener audioDataListener = new AudioDataForwarder(this);

    /**
     * Receives the timeout and data messages; both this class and AudioDataForwarder post to it.
     */
    Handler handler = new TvLanguageHandler(this);

    public TvLanguageSetup(Context ctx) {
        context = ctx;
    }

    /**
     * Decodes the low two bytes of data as "XX:YY". For each candidate address ending in that
     * pair, it replaces any pending MSG_AUDIO_TIMEOUT with an immediate one whose obj is the
     * candidate.
     */
    void handleAudioData(long data) {
        BeaconLog.logDebugConditional(TAG, "isMatchedDevice", "data" + data);

        if (candidates != null) {

            for (String candidate : candidates) {
                if (candidate != null) {
                    // Pads the binary form to 32 characters, so the slices below assume data lies
                    // in 0 to 2^32-1. For 0x1234ABCD, bits 16 to 23 give 0xAB and bits 24 to 31
                    // give 0xCD.
                    String bin_data = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
                    // Subtracting 128 before the byte cast and adding it back in the format
                    // restores the unsigned value: 0xAB is 171, the cast gives 43, and 43 + 128
                    // gives 171 again.
                    Byte second_byte = (byte) (Integer.parseInt(bin_data.substring(16, 24), 2) - 128);
                    Byte third_byte = (byte) (Integer.parseInt(bin_data.substring(24, 32), 2) - 128);
                    String last2Mac = String.format(Locale.ENGLISH, "%02x:%02x", second_byte + 128, third_byte + 128);
                    BeaconLog.logDebugConditional(TAG, "get2ByteAddrFromData", "last2Mac:" + last2Mac);

                    // Upper-casing lets "ab:cd" match a stored "00:11:22:33:AB:CD"; if several
                    // candidates end with the pair, each one posts its own message.
                    if (candidate.endsWith(last2Mac.toUpperCase(Locale.ENGLISH))) {
                        handler.removeMessages(MSG_AUDIO_TIMEOUT);
                        Message msg = handler.obtainMessage(MSG_AUDIO_TIMEOUT, 0, 0, candidate);
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Only logs screen on and off; the intent must carry a non-null action, or the equals call
     * throws.
     */
    public static void handleScreenIntent(Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            BeaconLog.logDebug(TAG, "mBroadcastReceiver", "SCREEN_ON");

        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            BeaconLog.logDebug(TAG, "mBroadcastReceiver", "SCREEN_OFF");
        }
    }

    /*
     *  Algorithm for extract 2byte MAC addr from data.
     */
    private static String extractLast2Mac(long data) {
        // Uses the same decoding as handleAudioData and returns it upper-cased, so 0x0000ABCD
        // gives "AB:CD".
        String bin_data = String.format("%32s", Long.toBinaryString(data)).replace(" ", "0");
        Byte second_byte = (byte) (Integer.parseInt(bin_data.substring(16, 24), 2) - 128);
        Byte third_byte = (byte) (Integer.parseInt(bin_data.substring(24, 32), 2) - 128);
        String last2Mac = String.format(Locale.ENGLISH, "%02x:%02x", second_byte + 128, third_byte + 128);
        BeaconLog.logDebugConditional(TAG, "get2ByteAddrFromData", "last2Mac:" + last2Mac);

        return last2Mac.toUpperCase(Locale.ENGLISH);
    }

    synchronized void setCurrentSetupAddress(String addr) {
        currentSetupAddress = addr;
    }

    // Thread Safe
    synchronized private void addCandidate(String addr) {
        // A null list or an address already present is ignored. At five entries the oldest, at
        // index 0, is dropped first, so adding a sixth address F to A..E evicts A.
        if ((candidates != null) && (!candidates.contains(addr))) {
            if (candidates.size() >= MAX_CANDIDATES) {
                candidates.remove(0);
            }
            candidates.add(addr);
        }
    }

    /**
     * Method  : clearCandidates
     * Purpose : clear candidates
     */
    final synchronized void clearCandidates() {
        if (candidates != null) {
            candidates.clear();
        }
    }

    /**
     * Lets isIgnorePacketCase skip a TV that is already being handled.
     */
    private synchronized boolean isCandidate(String addr) {
        return ((candidates != null) && candidates.contains(addr));
    }

    /**
     * Registers the forwarder with the app control manager. On success it marks listening as on
     * and restarts the 10-second MSG_AUDIO_TIMEOUT, so only one audio timeout is pending. If the
     * manager refuses, it returns false and schedules nothing.
     */
    private boolean startListenAudioData() {
        BeaconLog.logVerbose(TAG, "listenAudioData", "Start Audio Listen");
        boolean ret = BeaconManager.getInstance( context ).getAppControlManager().receiveData(audioDataListener);

        if (ret) {
            audioListening = true;
            handler.removeMessages(MSG_AUDIO_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_AUDIO_TIMEOUT, AUDIO_TIMEOUT_MS);

        } else {
            BeaconLog.logErrorMessage(TAG, "listenAudioData", "Can not use audio communication");
        }
        return ret;
    }

    /**
     * The active advertise target is checked first, so while one setup is running every address is
     * ignored, new or not.
     */
    private boolean isIgnorePacketCase(String addr) {
        if (getCurrentSetupAddress() != null) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "setup is already progressing");
            return true;
        }
        if (isCandidate(addr)) {
            BeaconLog.logVerbose(TAG, "isIgnorePacketCase", "This device is already in candidate");
            return true;
        }
        return false;
    }

    /**
     * Removes the audio timeout even when not listening, and always returns true.
     */
    final boolean stopListenAudioData() {
        BeaconLog.logVerbose(TAG, "stopListenAudioData", "Stop Audio Listen");
        handler.removeMessages(MSG_AUDIO_TIMEOUT);
        if (audioListening) {
            BeaconManager.getInstance( context ).getAppControlManager().releaseListener(audioDataListener);
            audioListening = false;
        }
        return true;
    }

    /**
     * Builds the payload from the current target and advertises it; the helper is created once and
     * then reused. Each call queues another 10-second MSG_ADVERTISE_TIMEOUT without removing an
     * earlier one, and stopAdvertising removes them all.
     */
    final boolean startAdvertising() {
        BeaconLog.logDebugConditional(TAG, "startAdvertising", "mCurrentSetupTv:" + getCurrentSetupAddress());

        if (advertiseHelper == null) {
            advertiseHelper = new BleAdvertiseHelper();
        }
        advertiseHelper.startAdvertising(buildAdvData());
        handler.sendEmptyMessageDelayed(MSG_ADVERTISE_TIMEOUT, ADVERTISE_TIMEOUT_MS);

        return true;
    }

    /**
     * Returns false only when no helper exists, that is before the first startAdvertising or after
     * terminate.
     */
    final boolean stopAdvertising() {
        BeaconLog.logVerbose(TAG, "stopAdvertising", "");

        if (advertiseHelper == null) {
            BeaconLog.logVerbose(TAG, "stopAdvertising", "mBleAdvertiseHelper is null");
            return false;
        } else {
            handler.removeMessages(MSG_ADVERTISE_TIMEOUT);
            advertiseHelper.stopAdvertising();
            return true;
        }
    }

    /*
     * Builds the advertise data: 4 header bytes, the current language and country,
     * then the bytes of the target BT address.
     */
    private byte[] buildAdvData() {
        // Bytes that are not written stay zero.
        byte advData[] = new byte[ADV_DATA_LENGTH];
        int index = 0;

        advData[index] = 0x42;
        ++index;
        advData[index] = 0x04;
        ++index;
        advData[index] = 0x02;
        ++index;
        advData[index] = 0x01;

        /*
         * Language and country code
         */

        ++index;
        BeaconLog.logDebugConditional(TAG, "getAdvData", "curLanguage:" + Locale.getDefault().getLanguage());
        BeaconLog.logDebugConditional(TAG, "getAdvData", "curCountry:" + Locale.getDefault().getCountry());

        // Together they fill at most the bytes before the six address bytes, so "fil" and "PH"
        // give "filP".
        byte[] tmpArray = Locale.getDefault().getLanguage().getBytes();
        // With index at 4 the limit here is 4 bytes; "en" then "US" fill bytes 4 to 7 and leave
        // the address at bytes 8 to 13.
        int length = Math.min(tmpArray.length, ADV_DATA_LENGTH - 6 - index);
        System.arraycopy(tmpArray, 0, advData, index, length);
        index += length;

        // A shorter language leaves the country more room, and an empty country leaves index
        // unchanged. getBytes uses the platform default charset.
        tmpArray = Locale.getDefault().getCountry().getBytes();
        length = Math.min(tmpArray.length, ADV_DATA_LENGTH - 6 - index);
        System.arraycopy(tmpArray, 0, advData, index, length);
        index += length;

        final String tgt = getCurrentSetupAddress();
        // Without a target the whole payload becomes the null returned by createEmptyAdvData.
        if (tgt != null) {
            BeaconLog.logDebug(TAG, "getAdvData", "Target Addr:" + tgt);
            putTargetAddress(advData, index, tgt, context);
        } else {
            BeaconLog.logErrorMessage(TAG, "getAdvData", "Address is null. Something Wrong");
            return createEmptyAdvData();
        }
        return advData;
    }

    /**
     * Writes the target BT address from index on: its first half random and its second half
     * shifted left by one, or unchanged for app version 20.
     */
    static void putTargetAddress(byte[] advData, int index, String tgt, Context context) {
        // Expects colon-separated hex parts; starting at index 8, at most six parts fit before the
        // array ends.
        String addr[] = tgt.split(":");
        int version = 0;
        if (context != null) {
            version = FeatureUtil.getAppVersionCode(context);
        }

        BeaconLog.logDebug(TAG, "getAdvData", "version code : " + version);
        for (int j = 0; j < addr.length; j++, ++index) {
            // Version 20 writes every part unchanged; otherwise the first half of the parts, three
            // of six, become random bytes.
            if (version == 20) {
                advData[index] = (byte) Integer.parseInt(addr[j], 16);
            } else if (j < (addr.length / 2)) { // random
                // A new generator seeded from System.nanoTime is created for each byte.
                Random r = new Random(System.nanoTime());
                advData[index] = (byte) r.nextInt(256);
            } else { // Target byte
                // The shift and cast keep only the low 8 bits: "CD" is 205, shifted it is 410
                // (0x19A), and 0x9A is stored, so the top bit of each target byte is dropped.
                advData[index] = (byte) (Integer.parseInt(addr[j], 16) << 1);
            }
        }
    }

    private static byte[] createEmptyAdvData() {
        return null;
    }

    /**
     * Clears the candidates and the target but leaves listening and advertising as they are.
     */
    void resetState() {
        clearCandidates();
        setCurrentSetupAddress(null);
    }

    /**
     * Terminates and drops the helper, stops audio listening, clears the candidates and target,
     * and sets context to null.
     */
    synchronized public final void terminate() {
        BeaconLog.logVerbose(TAG, "terminate", "");

        if (advertiseHelper != null) {
            advertiseHelper.terminate();
            advertiseHelper = null;
        }

        stopListenAudioData();
        clearCandidates();
        setCurrentSetupAddress(null);
        context = null;
    }

    /**
     * Removes one address if present; a null list or an unknown address changes nothing.
     */
    synchronized public final void removeCandidate(String addr) {
        if ((candidates != null) && (candidates.contains(addr))) {
            candidates.remove(addr);
        }
    }

    /**
     * Returns false for a null TV, a null address or a failed audio registration, and true
     * otherwise, also when the address is ignored. Only the advertise path sets the current
     * target, and both successful paths add the address as a candidate.
     */
    public final boolean startLanguageSetup(Tv tv) {
        boolean ret = true;

        BeaconLog.logDebugConditional(TAG, "startLanguageSetup", "Tv:" + tv);

        if (tv != null) {
            String addr = tv.getBtMac();

            if (addr != null) {
                if (isIgnorePacketCase(addr)) {
                    return ret;
                }

                if (advertisingSupported) {
                    setCurrentSetupAddress(addr);
                    startAdvertising();
                } else {
                    ret = startListenAudioData();
                    if (!ret) {
                        BeaconLog.logVerbose(TAG, "startOOBSetup", "Audio listen failed");
                        return false;
                    }
                }

                addCandidate(addr);

            } else {
                ret = false;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Stops both modes whichever one was used; stopAdvertising just returns false when no helper
     * exists.
     */
    public final void cancelSetup() {
        stopListenAudioData();
        stopAdvertising();
        clearCandidates();
        setCurrentSetupAddress(null);
    }

    synchronized public final String getCurrentSetupAddress() {
        return currentSetupAddress;
    }

}
