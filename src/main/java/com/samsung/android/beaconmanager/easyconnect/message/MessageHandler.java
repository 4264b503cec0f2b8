/*
 * Takes a JsonMessage to act on; JsonMessage only stores and returns a handler.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

public interface MessageHandler
{
    void handle(JsonMessage message);
}
