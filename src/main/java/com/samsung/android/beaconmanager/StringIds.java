/*
 * Two int constants; readers inline their values at compile time.
 */
package com.samsung.android.beaconmanager;

public final class StringIds {
    public static final int ITEM_01 = 2131230721;
    public static final int ITEM_02 = 2131230720;
}
