package com.samsung.android.beaconmanager.scan;

/**
 * BeaconScanFilter looks these up by name, so renaming a constant breaks callers that pass the
 * old string.
 */
public enum LcdMode {
    LCD_ON,
    LCD_OFF,
    LCD_ON_OFF
}
