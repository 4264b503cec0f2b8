/*
 * Shared constants: BLE packet header values with ready-made packet and mask strings, manufacturer
 * IDs, device type and status codes, connectivity bit flags, manager types, command codes and
 * notification intent actions.
 */
package com.samsung.android.beaconmanager.utils;

public class Const {

    /**
     * Service ID bytes expected at offset 1 of the manufacturer data. BleScanRecord accepts only
     * BLE_SRV_ID_QC_WITH_TV.
     */
    public static final byte BLE_SRV_ID_DISCOVERY = 9;
    public static final byte BLE_SRV_ID_QC_WITH_TV = 4;
    /**
     * 117 is 0x75, matching BLE_COMPANY_ID_1. The OLD value 29952 is 0x7500, the same two bytes
     * 0x75 and 0x00 read in the opposite byte order.
     */
    public static final int SAMSUNG_BLE_MANUFACTURE_ID = 117;
    public static final int SAMSUNG_BLE_MANUFACTURE_ID_OLD = 29952;
    public static final int EASY_SETUP_PACKET_VER = 1;
    /**
     * Byte length of one MAC address field. BleScanRecord copies this many bytes for each of the
     * BT and P2P addresses.
     */
    public static final int LEN_ADDR_INFO = 6;
    public static final int LEN_AUTH_INFO = 3;
    public static final int LEN_SECURE_CODE = 4;

    public static final int UPDATE_REASON_SETTING_CHANGED = 1;
    public static final int UPDATE_REASON_AIRPLANE_MODE_CHANGED = 2;
    public static final int UPDATE_REASON_INITIALING = 3;

    public static final byte PROXIMITY_BLE = 0x1;
    public static final byte PROXIMITY_CO_PRESENCE = 0x2;

    public static final byte OOB_STATE_SPLASH = 0x1;
    public static final byte OOB_STATE_WIT_LANGUAGE = 0x2;
    public static final byte OOB_STATE_WOUT_LANGUAGE = 0x3;
    public static final byte OOB_STATE_USER_CANCEL = 0x4;
    public static final byte OOB_STATE_SETUP_STARTED = 0x5;

    /**
     * Expected value of byte 0 of the manufacturer data, checked before anything else is parsed.
     */
    public static final byte BLE_PACKET_FORMAT_VERSION = 0x42;
    public static final byte BLE_COMPANY_ID_1 = (byte) 0x75;
    public static final byte BLE_COMPANY_ID_2 = (byte) 0x00;

    /**
     * Each packet string starts with hex 42 and 04, the same values as BLE_PACKET_FORMAT_VERSION
     * and BLE_SRV_ID_QC_WITH_TV, so its bytes follow the order BleScanRecord parses. Each mask has
     * one hex pair per packet byte.
     */
    public static final String PROXY_TV_PACKET = "42040100";
    public static final String PROXY_TV_MASK = "FFFFFF7E";

    public static final String ALL_TV_PACKET = "42040100";
    public static final String ALL_TV_MASK = "FFFFFD6C";

    public static final String OOBE_REGIST_TV_PACKET = "42040100";
    public static final String OOBE_REGIST_TV_MASK = "FFFFFDEC";

    public static final String OOBE_TV_PACKET = "42040102";
    public static final String OOBE_TV_MASK = "FFFFFDEE";

    //Add For Standard.
    public static final int STANDARD_2016_DEV_TYPE_PHONE = 1;
    public static final int STANDARD_2016_DEV_TYPE_TABLET = 2;
    public static final int STANDARD_2016_DEV_TYPE_TV = 6;
    public static final int STANDARD_2016_DEV_TYPE_AV = 7;


    /**
     * These DEV_TYPE values form a separate scheme from the STANDARD_2016 values above; for
     * example, TV is 6 there and 1 here.
     */
    public static final int DEV_TYPE_UNKNOWN = 0;
    public static final int DEV_TYPE_TV = 1;
    public static final int DEV_TYPE_MOBILE = 2;
    public static final int DEV_TYPE_AV = 3;
    public static final int DEV_TYPE_PXD = 4;

    /**
     * Single-bit status flags, so several can be set at once, e.g. POWER_ON | AP_CONNECTED = 0x3.
     */
    public static final byte DEV_STATUS_POWER_ON = 0x1;
    public static final byte DEV_STATUS_AP_CONNECTED = 0x2;
    public static final byte DEV_STATUS_AP_CON_REQ = 0x4;
    public static final byte DEV_STATUS_P2P_CON_REQ = 0x10;
    public static final byte DEV_STATUS_SETUP_REQ = 0x20;
    public static final byte DEV_STATUS_SA_REQUIRED = 0x40;

    /**
     * Each connectivity type has its own bit of an int, so sets combine with |, e.g. WIFI | BT = 1
     * + 4 = 5. ETHERNET at bit 8 does not fit in one byte.
     */
    public static final int CON_AVAIL_BIT_WIFI = (1 << 0);
    public static final int CON_AVAIL_BIT_P2P = (1 << 1);
    public static final int CON_AVAIL_BIT_BT = (1 << 2);
    public static final int CON_AVAIL_BIT_BLE = (1 << 3);
    public static final int CON_AVAIL_BIT_CELL = (1 << 4);
    public static final int CON_AVAIL_BIT_NFC = (1 << 5);
    public static final int CON_AVAIL_BIT_MIC = (1 << 6);
    public static final int CON_AVAIL_BIT_SPK = (1 << 7);
    public static final int CON_AVAIL_BIT_ETHERNET = (1 << 8);

    public static final int TYPE_APP_MANAGER = 1;
    public static final int TYPE_APP_MANAGER_GEAR = 2;
    public static final int TYPE_EASY_SETUP_MANAGER = 3;
    public static final int TYPE_TV_MANAGER = 4;

    /**
     * One above the highest manager type, TYPE_TV_MANAGER = 4.
     */
    public static final int TYPE_MAX = 5;


    // System Command to TV
    public static final byte CMD_LANGUAGE_SET = 1;
    public static final byte CMD_OOB_SETUP = 2;
    /**
     * Equal to the last command code, CMD_OOB_SETUP.
     */
    public static final byte CMD_MAX = 2;

    public static final byte ADDR_BIT_P2P = 0x1;
    public static final byte ADDR_BIT_BT = 0x2;
    public static final byte ADDR_BIT_INDICATION = 0x4;

    public static final int CHIP_VENDOR_UNKNOWN = 0;
    public static final int CHIP_VENDOR_BRCM = 1;
    public static final int CHIP_VENDOR_QCOM = 2;
    public static final int CHIP_VENDOR_MARVEL = 3;
    public static final int CHIP_VENDOR_SPRD = 4;

    public static int BEACONMANAGER_VERSION = 2;
    public static int SCAN_INTERVAL_LOW_POWER = 1;
    public static int SCAN_INTERVAL_NORMAL = 2;
    public static int SCAN_INTERVAL_LOW_LATENCY = 3;


    public static final int REQURIED_LOCAL_CONN_TYPE = 0x4D;
    public static final int REQUIRED_REMOTE_CONN_TYPE = 0x8D;

    public static final int ID_TV_NOTIFICATION = 111;
    public static final String ACTION_TV_STOP_OOB = "com.samsung.android.beaconmanager.tvmanager.TV_STOP_OOB";
    public static final String ACTION_TV_NOTI_OOB_OK ="com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_OK";
    public static final String ACTION_TV_NOTI_OOB_CANCEL = "com.samsung.android.beaconmanager.tvmanager.TV_NOTI_OOB_CANCEL";



}
