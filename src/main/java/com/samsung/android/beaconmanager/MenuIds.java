/*
 * One int constant; readers inline its value at compile time.
 */
package com.samsung.android.beaconmanager;

public final class MenuIds {
    public static final int ITEM_01 = 2130903040;
}
