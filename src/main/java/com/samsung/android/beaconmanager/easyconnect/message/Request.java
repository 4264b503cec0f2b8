/*
 * Base for request messages. Each constructor sets the type to REQUEST_TYPE, which replaces any
 * type in parsed JSON.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public abstract class Request extends JsonMessage {
  public Request() {
      super(REQUEST_TYPE);
  }

  public Request(String cmd) {
      super(REQUEST_TYPE, cmd);
  }

  public Request(JSONObject object)
  {
      super(object);
      setType(REQUEST_TYPE);
  }

}
