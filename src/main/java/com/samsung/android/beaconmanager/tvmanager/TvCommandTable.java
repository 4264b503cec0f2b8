package com.samsung.android.beaconmanager.tvmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * The attributes each registration command carries, in the order they are written. Every command
 * carries the commandToken that the TV's reply must echo.
 */
final class TvCommandTable extends LinkedHashMap<String, ArrayList<String>> {
    TvCommandTable() {
        put("RegistrationStartUp", fields("commandToken", "DeviceName", "DEVICETYPE", "BTMAC", "BLEMAC"));
        put("ServiceList", fields("commandToken", "RequestedServiceList"));
        put("DeviceInfo", fields("commandToken", "DeviceName", "DEVICETYPE", "BTMAC", "BLEMAC", "WIFIMAC", "P2PMAC",
                "APMAC", "APSSID"));
        put("RegistrationEnd", fields("commandToken"));
        put("RegistrationAbort", fields("commandToken"));
    }

    private static ArrayList<String> fields(String... names) {
        return new ArrayList<String>(Arrays.asList(names));
    }
}
