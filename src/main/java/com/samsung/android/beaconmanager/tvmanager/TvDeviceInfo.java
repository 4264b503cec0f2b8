package com.samsung.android.beaconmanager.tvmanager;

import com.samsung.android.library.beaconmanager.Tv;

/**
 * One parsed TV reply. The field names are the ones TvRegisterAction reads: name holds the error
 * code, address the command token and pin the allowed service list.
 */
final class TvDeviceInfo {
    final String name;
    final String address;
    final String pin;
    final Tv tv;

    TvDeviceInfo(String errCode, String commandToken, String allowedServiceList, Tv tv) {
        this.name = errCode;
        this.address = commandToken;
        this.pin = allowedServiceList;
        this.tv = tv;
    }
}
