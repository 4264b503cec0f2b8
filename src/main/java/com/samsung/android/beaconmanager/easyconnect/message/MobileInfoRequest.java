/*
 * Request for "mobileinfo" that can nest a "wificon" request and a "saccount" request inside its
 * own JSON, plus an integer data_types field. The public setters keep a reference to the nested
 * request and also put its JSON into this message.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public final class MobileInfoRequest extends Request
{
  private static final String TAG = "MobileInfoRequest";
  private WifiConnectRequest wifiConnect;
  private SamsungAccountRequest samsungAccount;

  public MobileInfoRequest()
  {
    super("mobileinfo");
  }

  /**
   * When a request is built from received JSON, the wifiConnect and samsungAccount fields stay
   * null, and the nested data exists only in the JSON.
   */
  public MobileInfoRequest(JSONObject json)
  {
    super(json);
  }

  private void setDataTypes(int dataTypes) {
    putInt("data_types", dataTypes);
  }

  private WifiConnectRequest getWifiConnect()
  {
    return this.wifiConnect;
  }

  private SamsungAccountRequest getSamsungAccount()
  {
    return this.samsungAccount;
  }

  private int getDataTypes() {
    // Passes 0 as the fallback for a missing data_types.
    return getInt("data_types", 0);
  }

  public final void setSamsungAccount(SamsungAccountRequest request) {
    this.samsungAccount = request;
    JSONObject json = getJson();
    if (json != null) {
      try {
        json.put("saccount", request.getJson());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void setWifiConnect(WifiConnectRequest request) {
    this.wifiConnect = request;
    JSONObject json = getJson();
    // A null request clears the field but leaves the JSON unchanged.
    if ((json != null) && (request != null))
      try
      {
        json.put("wificon", request.getJson());
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
}
