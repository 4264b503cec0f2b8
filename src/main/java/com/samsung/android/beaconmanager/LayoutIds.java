/*
 * Two int constants; readers inline their values at compile time.
 */
package com.samsung.android.beaconmanager;

public final class LayoutIds {
    public static final int ITEM_01 = 2130968576;
    public static final int ITEM_02 = 2130968577;
}
