/*
 * Turns one BLE scan result into a Tv by reading the manufacturer-specific data stored under
 * Const's manufacturer ID. It checks the format version and service ID bytes first, then copies
 * device type, status, services, two MAC addresses and a channel number into the Tv. A failed
 * check returns null. Any exception during the parse, such as absent data or a block too short, is
 * caught and also yields null. Because the method is static and synchronized, concurrent scan
 * callbacks parse one at a time.
 */
package com.samsung.android.beaconmanager.tvmanager.net;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.utils.Const;
import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.NetUtil;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.Locale;

public class BleScanRecord {
    private static final String TAG = "BleScanRecord";

    public static synchronized Object parseFromBytes(ScanResult result) {
        Tv device = null;
        try {
            if (result != null && result.getDevice() != null && result.getScanRecord() != null) {
                byte[] manufactureData = result.getScanRecord().getManufacturerSpecificData(Const.SAMSUNG_BLE_MANUFACTURE_ID);

                // Layout: version, service id, device type, status, available services,
                // BT MAC (6), P2P MAC (6), channel number
                if (manufactureData[0] == Const.BLE_PACKET_FORMAT_VERSION) {
                    // Other service IDs only log and fall through, and device is still null at
                    // that point, so the method returns null.
                    if (manufactureData[1] == Const.BLE_SRV_ID_QC_WITH_TV) {
                        device = new Tv();
                        if (!device.setDevType(manufactureData[2])) {
                            DLog.e(TAG, "parseFromBytes", "Invalid Device Type");
                            return null;
                        }

                        if (!device.setStatus(manufactureData[3])) {
                            DLog.e(TAG, "parseFromBytes", "Invalid Device Status");
                            return null;
                        }

                        device.setAvailSvc(manufactureData[4]);

                        // BT MAC
                        byte[] btMacByte = new byte[Const.LEN_ADDR_INFO];
                        // The BT MAC takes bytes 5 through 10, right after the five one-byte
                        // fields at offsets 0 to 4.
                        System.arraycopy(manufactureData, 5, btMacByte, 0, Const.LEN_ADDR_INFO);
                        String btMacString = NetUtil.parseMacAddressToString(btMacByte);

                        // The string is upper-cased because the platform address check accepts
                        // only upper-case hex digits. A BT MAC that fails the check rejects the
                        // whole record, while the P2P MAC below is stored without such a check.
                        if (btMacString != null && BluetoothAdapter.checkBluetoothAddress(btMacString.toUpperCase(Locale.ENGLISH))) {
                            device.setBtMac(btMacString);
                        } else {
                            return null;
                        }

                        // P2P MAC
                        byte[] p2pMacByte = new byte[Const.LEN_ADDR_INFO];
                        // The P2P MAC follows at bytes 11 through 16 (5 + 6 = 11).
                        System.arraycopy(manufactureData, 11, p2pMacByte, 0, Const.LEN_ADDR_INFO);
                        String p2pMacString = NetUtil.parseMacAddressToString(p2pMacByte);
                        device.setP2pMac(p2pMacString);

                        // Channel Number
                        device.setChannelNumber(manufactureData[17] & 0xFF);

                        // The BLE MAC comes from the scanned device, not the payload. The payload
                        // ends at channel byte 17, which was masked with 0xFF above, so for
                        // example byte -1 is stored as 255 rather than -1.
                        device.setBleMac(result.getDevice().getAddress());


                        // Prefers the name advertised in the scan record and falls back to the
                        // device's name, which may itself be null.
                        device.setModelName(
                                result.getScanRecord().getDeviceName() != null ? result.getScanRecord().getDeviceName() : result.getDevice().getName());
                        if (DLog.DEBUG) {
                            printData(device);
                        }

                    } else {
                        DLog.e(TAG, "parseFromBytes", "Invalid Service ID");
                    }
                } else {
                    DLog.e(TAG, "parseFromBytes", "Wrong packet Version");
                }
            } else {
                DLog.e(TAG, "parseFromBytes", "result is wrong");
            }
        } catch (Exception e) {
            DLog.e(TAG, "parseFromBytes", "wrong Data");
            device = null;
        }
        return device;
    }


    private static void printData(Tv device) {
        if (device != null) {
            DLog.s(TAG, "printData", device.toString() + "");
        }
    }

}
