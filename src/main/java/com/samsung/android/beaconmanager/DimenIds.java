/*
 * One int constant; readers inline its value at compile time.
 */
package com.samsung.android.beaconmanager;

public final class DimenIds {
    public static final int ITEM_01 = 2131034112;
}
