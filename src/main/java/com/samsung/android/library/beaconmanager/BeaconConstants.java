/*
 * Shared packet-format numbers, bundle keys, screen-state values, result codes and intent names
 * used between the client library and the beacon service.
 */
package com.samsung.android.library.beaconmanager;

public final class BeaconConstants {
    public static final int PACKET_FORMAT_TYPE_1 = 1;
    public static final int PACKET_FORMAT_TYPE_2 = 2;
    public static final int PACKET_FORMAT_TYPE_3 = 3;
    public static final int PACKET_FORMAT_TYPE_4 = 4;

    public static final String KEY_PACKET_FORMAT = "packet_format";
    public static final String KEY_PACKET_MASK = "packet_mask";

    public static final String KEY_LCD_STATE = "lcd_state";
    public static final String LCD_ON_VALUE = "LCD_ON";
    public static final String LCD_OFF_VALUE = "LCD_OFF";
    public static final String LCD_ON_OFF_VALUE = "LCD_ON_OFF";

    public static final String KEY_REGISTER_INTENT = "register_intent";

    /**
     * Result codes: zero means success, and every failure kind is negative.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = -1;
    public static final int RESULT_ERROR_INVALID = -2;
    public static final int RESULT_ERROR_UNKNOWN = -3;

    /**
     * The action is named within the same package as the service that BeaconManager starts and
     * binds.
     */
    public static final String ACTION_REGISTER_INTENT = "com.samsung.android.beaconmanager.intent_register_intent";
    public static final String EXTRA_RESULT = "RESULT";
    public static final String EXTRA_PACKAGE = "PACKAGE";


    public static final String KEY_PACKAGE_NAME = "package_name";
}
