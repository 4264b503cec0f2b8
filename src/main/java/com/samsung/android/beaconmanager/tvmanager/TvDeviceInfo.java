package com.samsung.android.beaconmanager.tvmanager;

import com.samsung.android.library.beaconmanager.Tv;

/**
 * One parsed TV reply: its error code, the command token it echoes, its allowed service list and
 * the addresses it sent.
 */
final class TvDeviceInfo {
    final String errCode;
    final String commandToken;
    final String allowedServiceList;
    final Tv tv;

    TvDeviceInfo(String errCode, String commandToken, String allowedServiceList, Tv tv) {
        this.errCode = errCode;
        this.commandToken = commandToken;
        this.allowedServiceList = allowedServiceList;
        this.tv = tv;
    }
}
