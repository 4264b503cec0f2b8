/*
 * Request for "tvinfo" whose only extra field, mobile_name, is written straight into the JSON
 * returned by getJson.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvInfoRequest extends Request
{
  public TvInfoRequest()
  {
    super("tvinfo");
  }

  public TvInfoRequest(JSONObject json) {
    super(json);
  }

  private void setMobileName(String mobileName) {
    try {
      getJson().put("mobile_name", mobileName);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
