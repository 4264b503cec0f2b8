/*
 * Receives incoming requests from MessageManager's listener thread.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

public interface RequestHandler
{
  void handleRequest(Request request);
}
