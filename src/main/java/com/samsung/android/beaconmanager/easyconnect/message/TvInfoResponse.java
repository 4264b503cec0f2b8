/*
 * Response to "tvinfo" that holds DUID, model, display_type and display_size strings in its JSON.
 * Setters write each value with put and getters read it with getString. A JSONException in either
 * is printed and swallowed.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvInfoResponse extends Response
{
  public TvInfoResponse()
  {
    super("tvinfo");
  }

  public TvInfoResponse(JSONObject result) {
    super(result);
  }

  private void setDuid(String duid) {
    try {
      // The key is upper-case "DUID", unlike the lower-case keys of the other fields, and getDuid
      // must use the same spelling.
      getJson().put("DUID", duid);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setModel(String model) {
    try {
      getJson().put("model", model);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setDisplayType(String displayType) {
    try {
      getJson().put("display_type", displayType);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setDisplaySize(String displaySize) {
    try {
      getJson().put("display_size", displaySize);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public final String getModel() {
    // Starts as null so that a missing key, which makes getString throw, returns null. The other
    // getters follow the same pattern.
    String model = null;
    try {
      model = getJson().getString("model");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return model;
  }

  public final String getDisplayType() {
    String displayType = null;
    try {
      displayType = getJson().getString("display_type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return displayType;
  }

  public final String getDisplaySize() {
    String displaySize = null;
    try {
      displaySize = getJson().getString("display_size");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return displaySize;
  }

  public final String getDuid() {
    String duid = null;
    try {
      duid = getJson().getString("DUID");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return duid;
  }
}
