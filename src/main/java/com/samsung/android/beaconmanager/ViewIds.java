/*
 * Holds eighteen int constants, ITEM_01 to ITEM_18, whose values are distinct and fill 2131296256
 * to 2131296273 with no gaps, in an order different from the names. ITEM_18 has the lowest value
 * and ITEM_16 the highest. Readers inline them at compile time.
 */
package com.samsung.android.beaconmanager;

public final class ViewIds {
    public static final int ITEM_01 = 2131296272;
    public static final int ITEM_02 = 2131296263;
    public static final int ITEM_03 = 2131296262;
    public static final int ITEM_04 = 2131296265;
    public static final int ITEM_05 = 2131296264;
    public static final int ITEM_06 = 2131296259;
    public static final int ITEM_07 = 2131296258;
    public static final int ITEM_08 = 2131296261;
    public static final int ITEM_09 = 2131296260;
    public static final int ITEM_10 = 2131296268;
    public static final int ITEM_11 = 2131296266;
    public static final int ITEM_12 = 2131296257;
    public static final int ITEM_13 = 2131296267;
    public static final int ITEM_14 = 2131296270;
    public static final int ITEM_15 = 2131296269;
    public static final int ITEM_16 = 2131296273;
    public static final int ITEM_17 = 2131296271;
    public static final int ITEM_18 = 2131296256;
}
