/*
 * Response for "mobileinfo" whose JSON may hold nested "wificon" and "saccount" objects and a
 * data_types integer. The public getters do not cache anything. Each call checks has(key) and
 * wraps the nested object in a new typed response.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public final class MobileInfoResponse extends Response
{
  public MobileInfoResponse()
  {
    super("mobileinfo");
  }

  public MobileInfoResponse(JSONObject json) {
    super(json);
  }

  private void setDataTypes(int dataTypes) {
    putInt("data_types", dataTypes);
  }

  private void setSamsungAccount(SamsungAccountResponse response) {
    JSONObject json = getJson();
    if (json != null)
      try {
        json.put("saccount", response.getJson());
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  private void setWifiConnect(WifiConnectResponse response)
  {
    JSONObject json = getJson();
    if (json != null)
      try {
        json.put("wificon", response.getJson());
      } catch (Exception e) {
        e.printStackTrace();
      }
  }

  private int getDataTypes() 
  {
    // Returns 0 when data_types is absent.
    return getInt("data_types", 0);
  }

  public final WifiConnectResponse getWifiConnect() {
    WifiConnectResponse response = null;
    JSONObject json = getJson();

    // Returns null when "wificon" is missing. If the value is not a JSON object, getJSONObject
    // throws, the exception is printed, and null is returned.
    if ((json != null) && (json.has("wificon")))
      try {
        JSONObject jobj = json.getJSONObject("wificon");
        response = new WifiConnectResponse(jobj);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return response;
  }

  public final SamsungAccountResponse getSamsungAccount()
  {
    SamsungAccountResponse response = null;
    JSONObject json = getJson();

    // Works the same way for "saccount": null when the key is absent or its value is not an
    // object.
    if ((json != null) && (json.has("saccount")))
      try {
        JSONObject jobj = json.getJSONObject("saccount");
        response = new SamsungAccountResponse(jobj);
      } catch (Exception e) {
        e.printStackTrace();
      }
    return response;
  }
}
