/*
 * Outbound channel that receives each message's serialized JSON as bytes.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

public interface MessageTransporter
{
  boolean sendBytes(byte[] data);
}
