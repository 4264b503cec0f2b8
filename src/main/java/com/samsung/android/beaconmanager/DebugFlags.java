/*
 * One boolean constant, true; readers inline it at compile time.
 */
package com.samsung.android.beaconmanager;

public final class DebugFlags {
    public static final boolean ENABLED = true;
}
