/*
 * Holds a permission name as a string constant so code can refer to it by field.
 */
package com.samsung.android.beaconmanager;

public final class Manifest {
    public static final class permission {
        public static final String START_BLE_PROXY = "com.samsung.android.beaconmanager.permission.START_BLE_PROXY";
    }
}
