/*
 * Builds raw byte payloads for a BLE easy-setup advertisement and its scan response. getAdvPacket
 * and getRspPacket reject a null device, then pick a layout from mIsOldDevice: newer devices get a
 * fixed-size advertisement plus a scan response shaped by Purpose, while older devices get only an
 * advertisement sized by Purpose. The private helpers supply a 4-byte locale block, a device name
 * trimmed to fit under the 27-byte response cap, and array concatenation. Every method is static
 * and shares only constants, and fresh nanoTime-seeded Random instances supply the randomized
 * bytes.
 */
package com.samsung.android.beaconmanager.esmanager.detecting;

import android.content.Context;

import com.samsung.android.beaconmanager.esmanager.EasySetupDevice;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.FeatureUtil;
import com.samsung.android.beaconmanager.utils.NetUtil;
import com.samsung.android.beaconmanager.utils.Util;

import java.util.Locale;
import java.util.Random;

public class SetupPacketGenerator {
    private static final String TAG = "SetupPacketGenerator";
    /**
     * Size of the newer advertisement; the writes below fill indices 0 to 22, and any byte not
     * written keeps the zero Java gives a new array.
     */
    private static final int ADV_PACKET_LEN = 24;
    private static final int SCAN_RSP_OOB_PACKET_LEN = 4;
    private static final int SCAN_RSP_LANGUAGE_PACKET_LEN = 8;
    /**
     * Cap on a whole scan response; the room left for the name is this minus the header, e.g. 27 -
     * 4 = 23 for OOB and 27 - 8 = 19 for language.
     */
    private static final int BLE_RSP_PACKET_LEN_MAX = 27;

    /**
     * Old lengths are a 4-byte header plus 6 MAC bytes (10), with 4 locale bytes inserted for
     * language (14), so a MAC with more than six colon-separated groups would run past the end.
     */
    private static final int OLD_ADV_OOB_PACKET_LEN = 10;
    private static final int OLD_ADV_LANGUAGE_PACKET_LEN = 14;

    /**
     * Returns null for a null device; aPurpose matters only on the old path, since
     * GenerateAdvPacket never reads it.
     */
    public static byte[] getAdvPacket(Context applicationContext, EasySetupDevice aDevice, Purpose aPurpose) {
        byte[] result = null;
        if (aDevice == null) {
            DLog.e(TAG, "getAdvPacket", "device is null");
            return result;
        }

        DLog.d(TAG, "getAdvPacket", "isOld:" + aDevice.mIsOldDevice);

        if (aDevice.mIsOldDevice) {
            result = OldGenerateAdvPacket(applicationContext, aDevice, aPurpose);
        } else {
            result = GenerateAdvPacket(applicationContext, aDevice, aPurpose);
        }

        return result;
    }

    /**
     * Old devices and a null device both yield null here, so only newer devices advertise a scan
     * response.
     */
    public static byte[] getRspPacket(Context applicationContext, EasySetupDevice aDevice, Purpose aPurpose) {
        byte[] result = null;

        if (aDevice == null) {
            DLog.e(TAG, "getRspPacket", "device is null");
            return result;
        }

        DLog.d(TAG, "getRspPacket", "isOld:" + aDevice.mIsOldDevice);

        if (!aDevice.mIsOldDevice) {
            result = GenerateScanRspPacket(applicationContext, aDevice, aPurpose);
        }

        return result;
    }

    /**
     * Fills a fixed layout in order; a missing MAC skips its slots so that later bytes keep their
     * offsets.
     */
    private static byte[] GenerateAdvPacket(Context applicationContext, EasySetupDevice aDevice, Purpose aPurpose) {
        int pos = 0;
        byte[] result = new byte[ADV_PACKET_LEN];

        result[pos++] = (byte)0x42;
        result[pos++] = (byte)0x09; // AD Length
        result[pos++] = (byte)0x01; // EasySetup Service type

        result[pos++] = aDevice.getAssociatedServiceID();

        // this value will be increase by device class
        result[pos++] = aDevice.getPacketSequence();

        result[pos++] = (byte)0x02; // Major Version, 0x02

        result[pos++] = (byte)0x00; // Minor Version, 0x00

        // bit 3~0 0001 : Smartphone, 0010 : Tablet, 0011 : wearable, 0100 : audio
        if(FeatureUtil.isTablet(applicationContext)) {
            result[pos++] = (byte)0x02; // oem deviceinfo, 0x02 : tablet
        }
        else {
            result[pos++] = (byte)0x01; // oem deviceinfo, 0x01 : smartphone
        }

        // 0x03 : wifi connected, 0x01 : wifi not connected
        if(NetUtil.isWiFiConnected(applicationContext)) {
            result[pos++] = (byte)0x03; // oem bit
        }
        else {
            result[pos++] = (byte)0x01; // oem bit
        }

        result[pos++] = (byte)0x00; // reserved byte

        result[pos++] = (byte)0x00; // reserved byte

        result[pos++] = (byte)0x00; // main test mode

        result[pos++] = (byte)0x00; // sub test mode

        result[pos++] = (byte)0x4d;

        result[pos++] = (byte)0x00; // sleep setting

        result[pos++] = (byte)0x4d;

        result[pos++] = (byte)0x04;

        // Three random bytes per call, so two packets for the same device differ here even with
        // identical inputs.
        Random r1 = new Random(System.nanoTime());
        result[pos++] = (byte)r1.nextInt(256);

        result[pos++] = (byte)r1.nextInt(256);

        result[pos++] = (byte)r1.nextInt(256);

        if (aDevice.getBtMac() != null) {
            byte[] BTMacByte = NetUtil.parseMacAddressToByte(aDevice.getBtMac());
            // Each MAC byte is shifted left one bit and the cast drops the carry, e.g. 0xC3 << 1 =
            // 0x186, stored as 0x86.
            result[pos++] = (byte)(BTMacByte[3] << 1);
            result[pos++] = (byte)(BTMacByte[4] << 1);
        }
        else {
            DLog.e(TAG, "GenerateAdvPacket", "BTMac is null");
            // Advancing pos without writing leaves zeros, which keeps the BLE byte at index 22.
            pos++;
            pos++;
        }

        if (aDevice.getBleMac() != null) {
            byte[] BLEMacByte = NetUtil.parseMacAddressToByte(aDevice.getBleMac());
            result[pos++] = (byte)(BLEMacByte[5] << 1);
        }
        else {
            DLog.e(TAG, "GenerateAdvPacket", "BleMac is null");
            pos++;
        }

        return result;
    }

    /**
     * Both layouts start with a 4-byte header and then append the fitted name; the final else is
     * reached only for a null purpose, since Purpose has just two constants.
     */
    private static byte[] GenerateScanRspPacket(Context applicationContext, EasySetupDevice aDevice, Purpose aPurpose) {
        byte[] result = null;

        if (aPurpose == Purpose.FOR_OOB) {
            result = new byte[SCAN_RSP_OOB_PACKET_LEN];
            int pos = 0;
            result[pos++] = (byte)0x42;
            result[pos++] = (byte)0x09; // AD length
            result[pos++] = (byte)0x01; 

            result[pos++] = (byte)0x02; // ad type


            // If no prefix of the name fits, devName is null and the header alone is returned.
            byte[] devName = getFittedDeviceName(applicationContext, BLE_RSP_PACKET_LEN_MAX - result.length);
            if (devName != null) {
                result = mergeByteArray(result, devName);
            }
        }
        else if (aPurpose == Purpose.FOR_LANGUAGE) {
            result = new byte[SCAN_RSP_LANGUAGE_PACKET_LEN];
            int pos = 0;

            result[pos++] = (byte)0x42;
            result[pos++] = (byte)0x09;
            result[pos++] = (byte)0x05;

            // Length of OOB Data
            result[pos++] = (byte)0x01;

            // Language Setting
            byte[] lang = getLanguageSetInfo();
            // getLanguageSetInfo always returns 4 bytes, which exactly fill indices 4 to 7 of the
            // 8-byte array.
            System.arraycopy(lang, 0, result, pos, lang.length);
            pos += lang.length;

            byte[] devName = getFittedDeviceName(applicationContext, BLE_RSP_PACKET_LEN_MAX - result.length);
            if (devName != null) {
                result = mergeByteArray(result, devName);
            }

        }
        else {
            DLog.e(TAG, "GenerateScanRspPacket", "Invalid purpose");
            return result;
        }

        return result;
    }

    /**
     * Writes the header, an optional locale block, then one byte per MAC group; any non-hex group
     * makes parseInt throw NumberFormatException.
     */
    private static byte[] OldGenerateAdvPacket(Context applicationContext, EasySetupDevice aDevice, Purpose aPurpose) {
        byte[] result = null;
        int pos = 0;

        if (aPurpose == Purpose.FOR_OOB) {
            result = new byte[OLD_ADV_OOB_PACKET_LEN];
        }
        else if (aPurpose == Purpose.FOR_LANGUAGE) {
            result = new byte[OLD_ADV_LANGUAGE_PACKET_LEN];
        }
        else {
            DLog.e(TAG, "OldGenerateAdvPacket", "unknown purpose");
            return result;
        }

        result[pos++] = (byte)0x42;
        result[pos++] = (byte)0x04;

        result[pos++] = (byte)0x02;

        if (aPurpose == Purpose.FOR_OOB) {
            result[pos++] = (byte)0x02;
        }
        else if (aPurpose == Purpose.FOR_LANGUAGE) {
            result[pos++] = (byte)0x01;

            // Language Setting
            byte[] lang = getLanguageSetInfo();
            System.arraycopy(lang, 0, result, pos, lang.length);
            pos += lang.length;
        }

        // With no BT MAC the partly built array is discarded and null is returned.
        String targetAddr = aDevice.getBtMac();
        if (targetAddr != null) {
            DLog.s(TAG, "OldGenerateAdvPacket", "Target Addr:" + targetAddr);
            String[] macArr = targetAddr.split(":");
            int version = 0;
            if (applicationContext != null) {
                version = FeatureUtil.getVersion(applicationContext);
            }
            DLog.d(TAG, "OldGenerateAdvPacket", "version code : " + version);
            for (int i = 0 ; i < macArr.length ; i++) {
                // Version 20 sends the MAC unchanged; otherwise, for "AA:BB:CC:DD:EE:FF" the first
                // three slots are random and the last three become 0xBA, 0xDC, 0xFE.
                if (version == 20) {
                    result[pos++] = (byte)Integer.parseInt(macArr[i], 16);
                }
                else {
                    // upper half of the address is shifted, lower half is randomized
                    if (i >= macArr.length/2) {
                        byte last_mac = (byte)Integer.parseInt(macArr[i], 16);
                        last_mac = (byte)(last_mac << 1);
                        result[pos++] = last_mac;
                    } else {
                        // A new Random is seeded from nanoTime on each iteration rather than
                        // reusing one instance.
                        Random rand = new Random(System.nanoTime());
                        result[pos++] = (byte)rand.nextInt(256);
                    }
                }
            }
        }
        else {
            DLog.e(TAG, "OldGenerateAdvPacket", "getBtMac Address is null. Something Wrong");
            result = null;
        }

        return result;
    }

    /**
     * Packs the language code bytes, then the country code bytes, into 4 bytes and truncates the
     * rest, e.g. "en" and "US" give 'e','n','U','S', while "fil" and "PH" give 'f','i','l','P'.
     */
    private static byte[] getLanguageSetInfo() {
        int pos = 0;
        byte[] result = new byte[4];
        DLog.s(TAG, "getLanguageSetInfo", "curLanguage:" + Locale.getDefault().getLanguage());
        DLog.s(TAG, "getLanguageSetInfo", "curCountry:" + Locale.getDefault().getCountry());

        byte[] curLang = Locale.getDefault().getLanguage().getBytes();
        System.arraycopy(curLang, 0, result, pos, Math.min(curLang.length, result.length - pos));
        pos += Math.min(curLang.length, result.length - pos);
        byte[] curCountry = Locale.getDefault().getCountry().getBytes();
        System.arraycopy(curCountry, 0, result, pos, Math.min(curCountry.length, result.length - pos));
        // An empty country code leaves the trailing bytes zero.
        pos += Math.min(curCountry.length, result.length - pos);

        // Truncation has already happened above, so this check only logs it.
        if (curLang.length + curCountry.length > 4) {
            DLog.e(TAG, "getLanguageSetInfo", "LanguageSetInfo length > 4");
        }

        return result;
    }

    /**
     * Returns null if either side is null; otherwise a new array holding front then rear.
     */
    private static byte[] mergeByteArray(byte[] front_arr, byte[] rear_arr) {
        byte[] result = null;
        if (front_arr == null || rear_arr == null) {
            DLog.e(TAG, "mergeByteArray", "invalid input");
            return result;
        }

        result = new byte[front_arr.length + rear_arr.length];
        System.arraycopy(front_arr, 0, result, 0, front_arr.length);
        System.arraycopy(rear_arr, 0, result, front_arr.length, rear_arr.length);

        return result;
    }

    /**
     * Returns the longest prefix of the device name whose encoded bytes (default charset, UTF-8 on
     * Android) fit in maxlen, or null when maxlen is not positive or nothing fits.
     */
    private static byte[] getFittedDeviceName(Context applicationContext, int maxlen) {
        String devName = null;
        byte[] result = null;

        DLog.d(TAG, "getFittedDeviceName", "maxlen : " + maxlen);

        devName = Util.getDeviceName(applicationContext);

        // BLE packet Length Max 27byte -
        // Length(for Header) + AD type(0x09) + 0x02 / 0x05 + Data - character count + fixed data(option)
        if (maxlen > 0) {
            int charCount;
            // Counts down from the full length, so the first prefix that fits is the longest; with
            // maxlen 19, a name of 3-byte characters keeps 6 of them (18 bytes).
            for (charCount = devName.length() ; charCount > 0 ; charCount--) {
                if (devName.substring(0, charCount).getBytes().length <= maxlen) {
                    break;
                }
            }
            // charCount reaches 0 for an empty name or when even one character is too long.
            if (charCount > 0) {
                result = devName.substring(0, charCount).getBytes();
            }
            else {
                DLog.e(TAG, "getFittedDeviceName", "not enough space");
            }
        }
        else {
            DLog.e(TAG, "getFittedDeviceName", "maxlen is invalid value");
        }

        return result;
    }

    /**
     * Chooses between the OOB layout and the layout carrying locale data.
     */
    public enum Purpose {
        FOR_OOB,
        FOR_LANGUAGE,
    }
}
