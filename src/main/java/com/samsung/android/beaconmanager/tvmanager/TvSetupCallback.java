package com.samsung.android.beaconmanager.tvmanager;

import com.samsung.android.library.beaconmanager.Tv;

/**
 * Hears each step of a TV registration: status is the step's code (12 when the TV accepted, 14
 * when the link is gone), reason the result code so far.
 */
interface TvSetupCallback {
    void onSetupResult(int status, int reason, Tv tv, boolean isDualSupported);
}
