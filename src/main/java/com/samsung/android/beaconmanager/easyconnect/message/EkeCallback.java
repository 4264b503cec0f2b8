package com.samsung.android.beaconmanager.easyconnect.message;

public abstract interface EkeCallback
{
    public abstract void onReady();
    public abstract void onError(String s);
}
