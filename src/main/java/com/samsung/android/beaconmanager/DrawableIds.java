/*
 * Holds forty-four int constants, ICON_01 to ICON_44. The values are distinct and fill the range
 * 2131165184 to 2131165227 with no gaps, but they do not follow the order of the names. As public
 * static final ints, they are inlined into the code that reads them, so changing one means
 * rebuilding those readers.
 */
package com.samsung.android.beaconmanager;

public final class DrawableIds {
    /**
     * Name order and value order differ: ICON_01 is 2131165215, ICON_02 is 2131165223, ICON_19
     * holds the lowest value and ICON_07 the highest. Look constants up by name, not by position.
     */
    public static final int ICON_01 = 2131165215;
    public static final int ICON_02 = 2131165223;
    public static final int ICON_03 = 2131165214;
    public static final int ICON_04 = 2131165224;
    public static final int ICON_05 = 2131165226;
    public static final int ICON_06 = 2131165225;
    public static final int ICON_07 = 2131165227;
    public static final int ICON_08 = 2131165190;
    public static final int ICON_09 = 2131165192;
    public static final int ICON_10 = 2131165219;
    public static final int ICON_11 = 2131165220;
    public static final int ICON_12 = 2131165221;
    public static final int ICON_13 = 2131165218;
    public static final int ICON_14 = 2131165222;
    public static final int ICON_15 = 2131165202;
    public static final int ICON_16 = 2131165185;
    public static final int ICON_17 = 2131165210;
    public static final int ICON_18 = 2131165211;
    public static final int ICON_19 = 2131165184;
    public static final int ICON_20 = 2131165188;
    public static final int ICON_21 = 2131165191;
    public static final int ICON_22 = 2131165208;
    public static final int ICON_23 = 2131165204;
    public static final int ICON_24 = 2131165205;
    public static final int ICON_25 = 2131165206;
    public static final int ICON_26 = 2131165207;
    public static final int ICON_27 = 2131165203;
    public static final int ICON_28 = 2131165198;
    public static final int ICON_29 = 2131165209;
    public static final int ICON_30 = 2131165195;
    public static final int ICON_31 = 2131165199;
    public static final int ICON_32 = 2131165213;
    public static final int ICON_33 = 2131165193;
    public static final int ICON_34 = 2131165194;
    public static final int ICON_35 = 2131165187;
    public static final int ICON_36 = 2131165186;
    public static final int ICON_37 = 2131165200;
    public static final int ICON_38 = 2131165197;
    public static final int ICON_39 = 2131165201;
    public static final int ICON_40 = 2131165196;
    public static final int ICON_41 = 2131165212;
    public static final int ICON_42 = 2131165216;
    public static final int ICON_43 = 2131165217;
    public static final int ICON_44 = 2131165189;
}
