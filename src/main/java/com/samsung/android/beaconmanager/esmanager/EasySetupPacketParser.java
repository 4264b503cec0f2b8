/*
 * Decodes one BLE scan result into an EasySetupDevice by walking the manufacturer-specific data
 * for id 0x75 with one cursor, seq, that each field read advances. parseFromBytes checks fixed
 * header bytes, then flag, capability and status masks, then an address section whose layout is
 * chosen by the address-info bits, then an associated-data block and an optional trailing name.
 * Each failed check returns null with a debug log, and an exception from a short or absent record
 * is caught and also gives null. printLog and printData write output only when DLog.DEBUG is set.
 */
package com.samsung.android.beaconmanager.esmanager;

import android.bluetooth.le.ScanResult;

import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.beaconmanager.utils.NetUtil;
import com.samsung.android.beaconmanager.utils.Util;

public class EasySetupPacketParser {
    final private static String TAG = "EasySetupPacketParser";

    /**
     * Static and synchronized, so only one call parses at a time. A partly filled dev is never
     * returned: each rejection returns null and the catch resets dev. Offsets by example: 0-1
     * header, 2 version, 3 service id, 4 packet sequence, 5 flags, 6 skipped, 7 device type, 8
     * icon, 9 setup flags, 10-12 auth info, 13-16 capability and status, 17 address info,
     * addresses from 18.
     */
    public static synchronized EasySetupDevice parseFromBytes(ScanResult result) {
        EasySetupDevice dev = null;
        if (result != null && result.getDevice() != null && result.getScanRecord() != null) {
            try {
                // getManufacturerSpecificData returns null when the record has no entry for this
                // id; the first index below then throws and the catch turns that into a null
                // result.
                byte[] scanRecord = result.getScanRecord().getManufacturerSpecificData(0x75);

                printData(scanRecord);
                int seq = 0;
                // unknown header: ignored without logging
                if (scanRecord[seq++] != 0x42 || scanRecord[seq++] != 0x09) {
                    return null;
                }
                if (scanRecord[seq++] != 0x01) {
                    printLog("not supported version");
                    return null;
                }
                if (scanRecord[seq++] != 0x04) {
                    printLog("not supported service id. not QC with TV");
                    return null;
                }
                // dev is created only after the four fixed bytes pass, so mServiceID is set to the
                // constant the check just required.
                dev = new EasySetupDevice();
                dev.mBLEAddr = result.getDevice().getAddress();
                dev.mServiceID = 0x4;

                //check packet sequence

                dev.mPacketSequence = (scanRecord[seq++] & 0xFF);
                //packet sequence 0~0xff

                //check co presence bit

                if ((scanRecord[seq++] & 0x02) == 0) {
                    printLog("co presence bit is 0");
                    return null;
                }
                // one byte is skipped here
                seq++;

                //device type

                dev.setDevType(scanRecord[seq++] & 0xFF);
                // Types other than 1 and 3 are only logged; parsing goes on.
                if (dev.getDevType() != 0x1 && dev.getDevType() != 0x03) {
                    printLog("Dev Type Err - receive : " + dev.getExternalDevType());
                }
                //ICON info

                dev.mDevIcon = scanRecord[seq++] & 0xFF;
                //EasySetup Support check

                if ((scanRecord[seq] & 0x01) == 0) {
                    printLog("TV power off");
                    return null;
                }
                // seq stays on this byte across the flag reads and moves past it only when
                // mIsSANeeded is read. The record is kept only when bit 0x20 is set and at least
                // one of 0x04 or 0x40 is set.
                dev.mIsApConNeeded = (scanRecord[seq] & 0x04) > 0;
                dev.mIsP2PNeeded = (scanRecord[seq] & 0x10) > 0;
                dev.mIsOOB = (scanRecord[seq] & 0x20) > 0;
                if (!dev.mIsOOB) {
                    printLog("No setup required");
                    return null;
                }
                dev.mIsSANeeded = (scanRecord[seq++] & 0x40) > 0;
                if (!dev.mIsApConNeeded && !dev.mIsSANeeded) {
                    printLog("No setting required");
                    return null;
                }

                //Auth info
                byte[] authinfo = new byte[3];
                System.arraycopy(scanRecord, seq, authinfo, 0, 3);
                dev.mAuthInfo = Util.byteToString(authinfo);
                seq += 3;

                // Connect Capabilites to TV

                int tempDevCapa = 0;
                // Two big-endian 16-bit values: bytes 0x00 0x8D give capability 0x008D, and bytes
                // 0x01 0x8D give status 0x018D. Both must contain all bits of 0x008D; with that
                // status, bit 0x0100 makes mIsEthConnected true.
                tempDevCapa = tempDevCapa | (scanRecord[seq++] & 0xFF);
                tempDevCapa = tempDevCapa << 8;
                tempDevCapa = tempDevCapa | (scanRecord[seq++] & 0xFF);
                int tempDevStatus = 0;
                tempDevStatus = tempDevStatus | (scanRecord[seq++] & 0xFF);
                tempDevStatus = tempDevStatus << 8;
                tempDevStatus = tempDevStatus | (scanRecord[seq++] & 0xFF);
                if ((tempDevCapa & 0x008D) != 0x008D) {
                    printLog("Device Capa Type is not appropriate");
                    return null;
                } else {
                    dev.mIsEthConnected = (tempDevStatus & 0x0100) > 0;
                }
                if ((tempDevStatus & 0x008D) != 0x008D) {
                    printLog("Device  status is not available");
                    return null;
                }

                //Address Info

                byte address_Info = scanRecord[seq++];
                // Only the low three bits count: 0x02 alone means one BT address, 0x03 means P2P
                // then BT, 0x06 means BT then a skipped address. Zero or three set bits reject the
                // record, and each accepted layout puts the 0x42 0x09 scan-response marker right
                // after the first six-byte address.
                int address_count = bitCount(address_Info & 0xFF);
                if (address_count == 0 || address_count > 2) {
                    printLog("Invalid Addr Info");
                    return null;
                } else if (address_count == 1) {
                    if ((address_Info & 0x02) > 0) {
                        byte[] nanAddr = new byte[6];
                        System.arraycopy(scanRecord, seq, nanAddr, 0, 6);
                        dev.setBtMac(NetUtil.parseMacAddressToString(nanAddr));
                        seq += 6;
                    } else {
                        printLog("Address count 1 but not BT");
                        return null;
                    }
                    //0x42 for Scan response

                    if (scanRecord[seq++] != 0x42) {
                        printLog("Scan RSP version, ID is wrong");
                        return null;
                    }
                    //version of Scan response packet

                    if (scanRecord[seq++] != 0x09) {
                        printLog("Scan RSP version, ID is wrong");
                        return null;
                    }
                } else if (address_count == 2) {
                    // P2P first: six P2P bytes, the marker, six BT bytes (required, so 0x05 is
                    // rejected), then one listen-channel byte.
                    if ((address_Info & 0x01) > 0) {
                        //read P2PAddress ahead of BTAddress
                        byte[] p2pAddr = new byte[6];
                        System.arraycopy(scanRecord, seq, p2pAddr, 0, 6);
                        dev.mP2PAddr = NetUtil.parseMacAddressToString(p2pAddr);
                        seq += 6;
                        //0x42 for Scan response

                        if (scanRecord[seq++] != 0x42) {
                            printLog("Scan RSP version, ID is wrong");
                            return null;
                        }
                        //version of Scan response packet

                        if (scanRecord[seq++] != 0x09) {
                            printLog("Scan RSP version, ID is wrong");
                            return null;
                        }
                        if ((address_Info & 0x02) > 0) {
                            byte[] nanAddr = new byte[6];
                            System.arraycopy(scanRecord, seq, nanAddr, 0, 6);
                            dev.setBtMac(NetUtil.parseMacAddressToString(nanAddr));
                            seq += 6;
                        } else {
                            printLog("NO BD Addr.");
                            return null;
                        }
                        //P2P listen channel

                        dev.mP2PListenChannel = scanRecord[seq++] & 0xFF;
                    } else if ((address_Info & 0x02) > 0) { //read BTAddress ahead of P2PAddress
                        // Reached only when bit 0x01 is clear, so the second set bit must be 0x04
                        // or the record is rejected.
                        byte[] nanAddr = new byte[6];
                        System.arraycopy(scanRecord, seq, nanAddr, 0, 6);
                        dev.setBtMac(NetUtil.parseMacAddressToString(nanAddr));
                        seq += 6;

                        //0x42 for Scan response
                        if (scanRecord[seq++] != 0x42) {
                            printLog("Scan RSP version, ID is wrong");
                            return null;
                        }
                        //version of Scan response packet

                        if (scanRecord[seq++] != 0x09) {
                            printLog("Scan RSP version, ID is wrong");
                            return null;
                        }
                        if ((address_Info & 0x04) > 0) {
                            // the P2P address bytes are skipped, not read
                            seq += 6;
                        } else {
                            printLog("Wrong index");
                            return null;
                        }
                    } else {
                        printLog("Wrong index");
                        return null;
                    }
                }
                // A length other than 6 is only logged; the next six bytes are read as sub status,
                // MBR flag and four code bytes either way.
                int infoLength = scanRecord[seq++] & 0xFF;
                if (infoLength != 6) {
                    printLog("Wrong associated data length");
                }

                dev.mTVSubStatus = (scanRecord[seq++] & 0xFF);
                dev.mIsMBRNeeded = (scanRecord[seq++] & 0x01) > 0;
                byte[] code = new byte[4];
                System.arraycopy(scanRecord, seq, code, 0, 4);
                dev.mIdCode = "";
                // Each code byte must be 0 to 9 and is appended as a decimal digit, so bytes 1, 0,
                // 4, 7 give "1047".
                for (int i = 0; i < 4; i++) {
                    if ((code[i] < 0) || (code[i] > 9)) {
                        printLog("Wrong code");
                        return null;
                    } else {
                        dev.mIdCode = dev.mIdCode + Byte.toString(code[i]);
                    }
                }
                seq += 4;

                // Bytes left after the code become the name, decoded with the platform default
                // charset; with none left, the advertised name field is used, then the BLE
                // address.
                if (seq < scanRecord.length) {
                    printLog("get DeviceName from Manufacturer");
                    byte[] deviceName = new byte[scanRecord.length - seq];
                    System.arraycopy(scanRecord, seq, deviceName, 0, deviceName.length);
                    dev.mDeviceName = new String(deviceName);
                } else {
                    printLog("get DeviceName from NameField");

                    dev.mDeviceName = result.getScanRecord().getDeviceName();
                    if (dev.mDeviceName == null) {
                        dev.mDeviceName = result.getDevice().getAddress();
                    }
                }

                printLog(dev.toString());
            } catch (Exception e) {
                printLog("parseFromBytes wrong Data:" + e);
                dev = null;
            }
        } else {
            DLog.e(TAG, "parseFromBytes", "result is wrong");
        }
        return dev;
    }

    // counts the set bits among the lowest three bits
    private static int bitCount(int n) {
        // k caps the loop at three passes and n > 0 ends it early, so 0x03 gives 2 and 0x0F gives
        // 3.
        int k = 3;
        int count = 0;
        while ((n > 0) && ((k--) > 0)) {
            if ((n & 1) == 1) {
                count++;
            }
            n = n >> 1;
        }
        return count;
    }

    private static void printLog(String str) {
        if (DLog.DEBUG) {
            DLog.e("printLog", "", str);
        }
    }

    private static void printData(byte[] scanData) {
        if (DLog.DEBUG) {
            if (scanData != null && scanData.length > 0) {
                StringBuilder sb = new StringBuilder(scanData.length);
                for (byte byteChar : scanData) {
                    // Each byte prints as two hex digits and a space.
                    sb.append(String.format("%02X ", byteChar));
                }
                DLog.e("printData", "Scan Data:", sb.toString());
            }
        }
    }
}
