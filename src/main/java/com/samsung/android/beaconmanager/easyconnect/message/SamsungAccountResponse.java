/*
 * Response for "saccount" with no fields beyond those of the base class.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import org.json.JSONObject;

public final class SamsungAccountResponse extends Response
{
  public SamsungAccountResponse()
  {
    super("saccount");
  }

  public SamsungAccountResponse(JSONObject result) {
    super(result);
  }
}
