package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The getters and setters read and write the message JSON directly under "DUID", "model",
 * "display_type" and "display_size".
 */
public final class TvInfoResponse extends Response
{
  public TvInfoResponse()
  {
    super("tvinfo");
  }

  public TvInfoResponse(JSONObject result) {
    super(result);
  }

  /**
   * Stores the value under "DUID".
   */
  private void setReason(String DUID) {
    try {
      getJson().put("DUID", DUID);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Stores the value under "model".
   */
  private void setMsg(String model) {
    try {
      getJson().put("model", model);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setDisplayType(String display_type) {
    try {
      getJson().put("display_type", display_type);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void setDisplaySize(String display_size) {
    try {
      getJson().put("display_size", display_size);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads "model". Returns null if the key is absent, since the JSONException is only printed.
   */
  public final String getRequest() {
    String model = null;
    try {
      model = getJson().getString("model");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return model;
  }

  /**
   * Reads "display_type", returning null if it is absent.
   */
  public final String setResultOk() {
    String display_type = null;
    try {
      display_type = getJson().getString("display_type");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return display_type;
  }

  /**
   * Reads "display_size", returning null if it is absent.
   */
  public final String setResultFail() {
    String display_size = null;
    try {
      display_size = getJson().getString("display_size");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return display_size;
  }

  /**
   * Reads "DUID", returning null if it is absent.
   */
  public final String getResult() {
    String DUID = null;
    try {
      DUID = getJson().getString("DUID");
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return DUID;
  }
}
