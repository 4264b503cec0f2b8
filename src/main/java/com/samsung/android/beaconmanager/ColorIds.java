/*
 * Three int constants; readers inline their values at compile time.
 */
package com.samsung.android.beaconmanager;

public final class ColorIds {
    public static final int ITEM_01 = 2131099650;
    public static final int ITEM_02 = 2131099649;
    public static final int ITEM_03 = 2131099648;
}
