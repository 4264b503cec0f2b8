package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply fields "M_WIFI", "M_P2P" and "IP_WIFI" live directly in the message JSON.
 */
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
   * Writes the value under "M_WIFI". setMsg writes "M_P2P".
   */
  private void setReason(String M_WIFI) {
    try {
      getJson().put("M_WIFI", M_WIFI);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setMsg(String M_P2P) {
    try {
      getJson().put("M_P2P", M_P2P);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setIpWifi(String IP_WIFI) {
    try {
      getJson().put("IP_WIFI", IP_WIFI);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads "M_WIFI". Returns null if it is absent, as the JSONException is only printed.
   */
  public final String getRequest() {
    String M_WIFI = null;
    try {
      M_WIFI = getJson().getString("M_WIFI");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return M_WIFI;
  }

  /**
   * Reads "IP_WIFI", returning null if it is absent.
   */
  public final String setResultOk() {
    String IP_WIFI = null;
    try {
      IP_WIFI = getJson().getString("IP_WIFI");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return IP_WIFI;
  }

  /**
   * Reads "M_P2P", returning null if it is absent.
   */
  public final String setResultFail() {
    String M_P2P = null;
    try {
      M_P2P = getJson().getString("M_P2P");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return M_P2P;
  }
}
