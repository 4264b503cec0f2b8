/*
 * Request under the "saccount" command that carries user_id, login_id and access_code strings
 * through the base class put and get helpers.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public final class SamsungAccountRequest extends Request
{
  private static final String TAG = "SamsungAccountRequest";

  public SamsungAccountRequest()
  {
    super("saccount");
  }

  /**
   * createMessage uses this constructor to build requests from received JSON.
   */
  public SamsungAccountRequest(JSONObject json) {
    super(json);
  }

  private void setUserId(String userId) {
    putString("user_id", userId);
  }

  private String getUserId() {
    return getString("user_id");
  }

  private void setLoginId(String loginId) {
    putString("login_id", loginId);
  }

  private String getLoginId() {
    return getString("login_id");
  }

  private void setAccessCode(String accessCode) {
    putString("access_code", accessCode);
  }

  private String getAccessCode() {
    return getString("access_code");
  }
}
