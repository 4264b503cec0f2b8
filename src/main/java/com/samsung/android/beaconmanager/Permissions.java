/*
 * Two permission-name string constants; as compile-time constants, their values are inlined into
 * readers.
 */
package com.samsung.android.beaconmanager;

public final class Permissions {
    public static final String CONTROL_TV_PERMISSION = "com.samsung.android.beaconmanager.permission.CONTROL_TV";
    public static final String START_BLE_PROXY_PERMISSION = "com.samsung.android.beaconmanager.permission.START_BLE_PROXY";
}
