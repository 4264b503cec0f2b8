package com.samsung.android.beaconmanager.easyconnect.message;

/**
 * Sends serialized message bytes. sendMessage ignores the returned boolean.
 */
public abstract interface MessageTransporter
{
  public abstract boolean sendBytes(byte[] data);
}
