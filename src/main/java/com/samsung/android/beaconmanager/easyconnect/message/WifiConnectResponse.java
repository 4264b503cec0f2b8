/*
 * Response to "wificon" that stores three strings in its JSON under the keys M_WIFI, M_P2P and
 * IP_WIFI. Setters write with put, getters read with getString, and any JSONException is printed
 * and swallowed.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiConnectResponse extends Response
{
  public WifiConnectResponse()
  {
    super("wificon");
  }

  public WifiConnectResponse(JSONObject result) {
    super(result);
  }

  /**
   * Writes the value under "M_WIFI". setP2pMac writes "M_P2P".
   */
  private void setWifiMac(String wifiMac) {
    try {
      getJson().put("M_WIFI", wifiMac);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setP2pMac(String p2pMac) {
    try {
      getJson().put("M_P2P", p2pMac);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setWifiIp(String wifiIp) {
    try {
      // getWifiIp reads this value back. Keys are case-sensitive, so both methods must spell
      // IP_WIFI the same way.
      getJson().put("IP_WIFI", wifiIp);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public final String getWifiMac() {
    // Starts as null, so an absent M_WIFI makes getString throw and the method returns null.
    // getWifiIp and getP2pMac work the same way.
    String wifiMac = null;
    try {
      wifiMac = getJson().getString("M_WIFI");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return wifiMac;
  }

  public final String getWifiIp() {
    String wifiIp = null;
    try {
      wifiIp = getJson().getString("IP_WIFI");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return wifiIp;
  }

  public final String getP2pMac() {
    String p2pMac = null;
    try {
      p2pMac = getJson().getString("M_P2P");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return p2pMac;
  }
}
