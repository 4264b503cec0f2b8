/*
 * Holds one scan filter: the data and mask strings exactly as given, without checks, and the
 * LcdMode named at construction. packageName has no getter and appears only in toString.
 */
package com.samsung.android.beaconmanager.scan;

public final class BeaconScanFilter {
    private String packageName;
    private String data;
    private String mask;
    private LcdMode lcdMode;

    public BeaconScanFilter(String packageName, String data, String mask, String lcdModeName) {
        this.packageName = packageName;
        this.data = data;
        this.mask = mask;
        // valueOf needs the exact constant name, case included. An unknown name throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.lcdMode = LcdMode.valueOf(lcdModeName);
    }

    public final String getData() {
        return this.data;
    }

    public final String getMask() {
        return this.mask;
    }

    public final LcdMode getLcdMode() {
        return this.lcdMode;
    }

    /**
     * Lists all four fields, including packageName, which nothing else reads.
     */
    @Override
    public final String toString() {
        return "PACKAGENAME = " + this.packageName + ", DATA = " + this.data + ", MASK = " + this.mask + ", WORKING_LCD_STATE = " + this.lcdMode;
    }

}
