/*
 * Static table of AppInstallInfo entries keyed by integer, plus the scan-type values
 * AppControlManager checks when building LCD-off filters.
 */
package com.samsung.android.beaconmanager.appmanager;

import java.util.HashMap;

public class AppInstallConst {

    public static HashMap<Integer, AppInstallInfo> AppInstallList = new HashMap<Integer, AppInstallInfo>();

    public static final int SCANTYPE_LCD_ONOFF = 1;
    public static final int SCANTYPE_LCD_ON = 2;

    public static void makeAppInstallList()
    {
    }    
}
