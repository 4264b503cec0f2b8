/*
 * Turns a BLE scan result into a Tv record by decoding the manufacturer data stored under ID 117,
 * and returns null when any check fails. parse checks the version and service bytes, lets Tv
 * validate the type and status, and requires a well-formed Bluetooth address. It then copies the
 * remaining fields and takes the BLE address and the name from the scan result itself. The private
 * helpers map type and status codes to labels and format bytes as hex.
 */
package com.samsung.android.beaconmanager.tvmanager.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.beaconmanager.util.NetUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.Locale;

public final class BleScanRecordParser {
    private static final String TAG = "BleScanRecord";
    /**
     * Static and true, so every successful parse logs the decoded Tv through the conditional debug
     * log.
     */
    private static boolean printEnabled = true;

    /**
     * Synchronized on the class, so concurrent callers parse one at a time. The data needs at
     * least 18 bytes: a shorter array, or no data under ID 117, throws inside the try and yields
     * null.
     */
    public static synchronized Tv parse(ScanResult result) {
        Tv tvInfo = null;
        if (result == null || result.getDevice() == null || result.getScanRecord() == null) {
            BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "result is wrong");
        } else {
            try {
                byte[] scanBytes = result.getScanRecord().getManufacturerSpecificData(117);
                // Layout: byte 0 is the version, 1 the service ID, 2 the device type, 3 the
                // status, 4 the connection flags, 5 to 10 the Bluetooth MAC, 11 to 16 the P2P MAC
                // and 17 the channel.
                if (scanBytes[0] == 0x42) {
                    if (scanBytes[1] == 0x04) {
                        Tv parsedTv = new Tv();
                        // Tv's setters report a rejected value by returning false, and then the
                        // partly filled Tv is dropped and null is returned.
                        if (!parsedTv.setDevType(scanBytes[2])) {
                            BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "Invalid Device Type");
                        } else if (!parsedTv.setStatus(scanBytes[3])) {
                            BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "Invalid Device Status");
                        } else {
                            parsedTv.setConnectionFlags(scanBytes[4]);
                            byte[] btMacBytes = new byte[6];
                            System.arraycopy(scanBytes, 5, btMacBytes, 0, 6);
                            String btMac = NetUtil.toMacString(btMacBytes);
                            // checkBluetoothAddress accepts only upper-case hex digits, so the
                            // check runs on an upper-cased copy while the stored MAC keeps the
                            // case NetUtil produced. A failing address returns null without a log
                            // line.
                            if (btMac != null && BluetoothAdapter.checkBluetoothAddress(btMac.toUpperCase(Locale.ENGLISH))) {
                                parsedTv.setBtMac(btMac);
                                byte[] p2pMac = new byte[6];
                                System.arraycopy(scanBytes, 11, p2pMac, 0, 6);
                                // The P2P MAC is stored without the address check that the
                                // Bluetooth MAC gets.
                                parsedTv.setP2pMac(NetUtil.toMacString(p2pMac));
                                // Masking reads the byte as unsigned: 0xA5 is -91 as a byte and
                                // becomes 165.
                                parsedTv.setP2pChannelNumber(scanBytes[17] & 255);
                                parsedTv.setBleMac(result.getDevice().getAddress());
                                // The name carried in the scan record wins, and the device's own
                                // name is the fallback.
                                parsedTv.setModelName(result.getScanRecord().getDeviceName() != null ? result.getScanRecord().getDeviceName() : result.getDevice().getName());
                                if (printEnabled) {
                                    printData(parsedTv);
                                }
                                tvInfo = parsedTv;
                            }
                        }
                    } else {
                        BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "Invalid Service ID");
                    }
                } else {
                    BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "Wrong packet Version");
                }
            } catch (Exception e) {
                // Catches every exception, including the NullPointerException from absent data and
                // index errors from short arrays, so a malformed packet yields null instead of
                // throwing.
                BeaconLog.logErrorMessage("BleScanRecord", "parseFromBytes", "wrong Data");
            }
        }
        return tvInfo;
    }

    /**
     * Maps type codes 0 to 4 to labels; any other value gets the invalid label.
     */
    private static String deviceTypeName(int type) {
        switch (type) {
            case 0:
                return "VD_DEVICE_TYPE_UNKNOWN";
            case 1:
                return "VD_DEVICE_TYPE_TV";
            case 2:
                return "VD_DEVICE_TYPE_MOBILE";
            case 3:
                return "VD_DEVICE_TYPE_AV";
            case 4:
                return "VD_DEVICE_TYPE_PXD";
            default:
                return "Invalid Device Type";
        }
    }

    private static void printData(Tv tvInfo) {
        if (tvInfo != null) {
            BeaconLog.logDebugConditional("BleScanRecord", "printData", tvInfo.toString());
        }
    }

    private static void printBytes(byte[] data) {
        if (data != null && data.length > 0) {
            StringBuilder tempStr = new StringBuilder(data.length);
            for (byte byteChar : data) {
                // %02X prints a byte as two unsigned hex digits, so -1 prints as FF.
                tempStr.append(String.format("%02X ", byteChar));
            }
            BeaconLog.logErrorMessage("BleScanRecord", "printData", "data:" + tempStr.toString());
        }
    }

    private static String deviceStatusName(int status) {
        switch (status) {
            case 1:
                return "TV_STATUS_POWER_ON";
            case 2:
                return "TV_STATUS_PLAYING_SPLASH_MOVIE";
            case 3:
                return "TV_STATUS_IN_OOBE";
            case 4:
                return "TV_STATUS_IN_STORE_MODE";
            // A status byte of 0x80 becomes -128 when the signed byte is widened to int, so this
            // is the value it matches.
            case -128:
                return "TV_STATUS_POWER_OFF";
            default:
                return "Invalid Device Status";
        }
    }
}
