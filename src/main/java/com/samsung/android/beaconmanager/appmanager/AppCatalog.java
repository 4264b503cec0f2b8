/*
 * Holds constants for two kinds of advertisement data, wearable and app installer: index
 * positions, value codes, a signal threshold and two AppEntry reference objects. appMap links the
 * type keys WEARABLE and APPINSTALL to entries. It stays empty until load runs, and load registers
 * only the wearable entry.
 */
package com.samsung.android.beaconmanager.appmanager;

import java.util.HashMap;

public class AppCatalog {

    public static final String PACKAGE_NAME_WEARABLE_INSTALLER = "com.samsung.android.app.watchmanagerstub";
    public static final String PACKAGE_NAME_WEARABLE_MANAGER = "com.samsung.android";
    public static final String PACKAGE_NAME_GEAR_MANAGER = "com.samsung.android.app.watchmanager";
    public static final String PACKAGE_NAME_WINGTIP_MANAGER = "com.samsung.android.wms";


    //Wearable Installer information
    public static final String WEARABLE_PACKAGE_NAME = "com.samsung.android.app.watchmanagerstub";
    public static final int WEARABLE_VALUE_VERSION = 0x01;
    public static final int WEARABLE_VALUE_SERVICE = 0x02;
    public static final int WEARABLE_IDX_VER = 0;
    public static final int WEARABLE_IDX_SERVICE_ID = 1;
    public static final int WEARABLE_IDX_DEVICE_TYPE = 3;
    public static final int WEARABLE_IDX_PURPOSE = 5;
    public static final int WEARABLE_IDX_PACKAGENAME = 6;

    public static final int GEARNAME_IDX_DEVTYPE = 7;

    public static final int WEARABLE_PURPOSE_SETUP = 0x01;

    /**
     * RSSI readings are negative. A threshold of -45 sits closer to zero than typical readings
     * such as -70, so it stands for a comparatively strong signal.
     */
    public static final int WEARABLE_RSSI_THRESHOLD = -45;
    /**
     * Built with the eight-argument constructor. Its package name is WEARABLE_PACKAGE_NAME, which
     * has the same value as PACKAGE_NAME_WEARABLE_INSTALLER.
     */
    public static final AppEntry wearableApp
            = new AppEntry(AppCatalog.WEARABLE_PACKAGE_NAME,
            "1", "010002000001", "FFFFFFFFFCFF",
            "LCD_ON", "RSSI",
            "com.samsung.android.app.watchmanager.setupwizard.SetupWizardWelcomeActivity", true);

    //AppInstaller information
    public static final int APPINSTALL_VALUE_SCAN_TYPE_LCD_ONOFF = 0x01;
    public static final int APPINSTALL_VALUE_SCAN_TYPE_LCD_ON = 0x02;
    /**
     * The auth type values 0x01, 0x02 and 0x04 are distinct powers of two, so an OR of them stays
     * distinguishable; for example, 0x01 | 0x02 = 0x03.
     */
    public static final int APPINSTALL_VALUE_AUTH_TYPE_RSSI = 0x01;
    public static final int APPINSTALL_VALUE_AUTH_TYPE_BT_MAC = 0x02;
    /**
     * Six bytes is the length of a Bluetooth MAC address.
     */
    public static final int APPINSTALL_VALUE_AUTH_TYPE_BT_MAC_LENGTH = 6;
    public static final int APPINSTALL_VALUE_AUTH_TYPE_SOUND = 0x04;
    public static final int APPINSTALL_VALUE_MARKET_PLAY_STORE = 0x01;
    public static final int APPINSTALL_VALUE_MARKET_GALAXY_APPS = 0x02;

    public static final int APPINSTALL_IDX_VER = 2;
    public static final int APPINSTALL_IDX_PACKET_NUM = 3;
    public static final int APPINSTALL_IDX_SCAN_TYPE_ACTION = 4;
    public static final int APPINSTALL_IDX_PKG_ID = 5;
    public static final int APPINSTALL_IDX_PKG_VER = 6;
    public static final int APPINSTALL_IDX_MARKET = 7;
    public static final int APPINSTALL_IDX_AUTH_TYPE = 8;
    /**
     * AUTH_INFO at 9 and SVC_DATA at 15 leave positions 9 to 14, six in all, matching
     * APPINSTALL_VALUE_AUTH_TYPE_BT_MAC_LENGTH.
     */
    public static final int APPINSTALL_IDX_AUTH_INFO = 9;
    public static final int APPINSTALL_IDX_SVC_DATA = 15;

    /**
     * The mask and the pattern hold the same value.
     */
    public static final String APPINSTALL_LCD_OFF_MASK = "0001";
    public static final String APPINSTALL_LCD_OFF_PATTEN = "0001";

    //AppInstaller Reference Object
    public final static AppEntry mAppInstallInfo = new AppEntry("420a01", "FFFFFF");

    /**
     * These are the keys used in appMap.
     */
    public static final int APPINSTALL = 0x02;
    public static final int WEARABLE = 0x01;

    /* AppList Index Value */
    public static HashMap<Integer, AppEntry> appMap = new HashMap<Integer, AppEntry>();

    /**
     * Puts only WEARABLE; calling it again replaces that entry with the same object.
     */
    public static void load(){
        appMap.put(WEARABLE, wearableApp);
    }
}
