/*
 * Base for response messages. The no-argument and cmd constructors set the type to RESPONSE_TYPE.
 * Private helpers write and read result, reason and msg through putString and getString, so a
 * missing key reads as null.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public abstract class Response extends JsonMessage {
  protected Request request = null;

  public Response() {
      super(RESPONSE_TYPE);
  }

  public Response(String cmd) {
      super(RESPONSE_TYPE);
      setCmd(cmd);
  }

  /**
   * Unlike Request, this keeps whatever type the parsed JSON carries.
   */
  public Response(JSONObject object)
  {
      super(object);
  }

  private void setReason(String reason)
  {
      putString(REASON_KEY, reason);
  }

  private Request getRequest()
  {
      return request;
  }

  private void setMsg(String msg)
  {
      putString(MSG_KEY, msg);
  }

  private void setResultOk()
  {
      putString(RESULT_KEY, RESULT_OK);
  }

  private void setResultFail()
  {
      putString(RESULT_KEY, RESULT_FAIL);
  }

  private String getResult()
  {
      return getString(RESULT_KEY);
  }

  private String getReason()
  {
      return getString(REASON_KEY);
  }

  private String getMsg()
  {
      return getString(MSG_KEY);
  }

  /**
   * Only stores the link to the request; nothing shown here reads it except getRequest.
   */
  public final void setRequest(Request request)
  {
      this.request = request;
  }
}
