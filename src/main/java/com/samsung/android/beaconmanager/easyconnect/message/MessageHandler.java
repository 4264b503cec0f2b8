package com.samsung.android.beaconmanager.easyconnect.message;

public abstract interface MessageHandler
{
    public abstract void handle(JsonMessage message);
}
