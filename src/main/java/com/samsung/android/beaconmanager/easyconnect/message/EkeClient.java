/*
 * Wraps one SpcSession that is initialized from a pin and that pin reversed. Its methods pass
 * handshake and record bytes through the session and return raw buffers or integer states.
 * EkeChannel treats a state of 0 as success.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.security.client.jni.Buffer;
import com.samsung.security.spc.SpcSession;

public final class EkeClient {
  private static final String TAG = "EKE_Client";
  SpcSession nativeClient;

  public EkeClient(String pin)
  {
    nativeClient = new SpcSession();
    // For example, "abc" becomes "cba". pin must be non-null for StringBuffer.
    String reversedPin = new StringBuffer(pin).reverse().toString();
    nativeClient.initContext(pin, reversedPin);
  }

  public final int parseClientHello(byte[] dataHex)
  {
    int state = nativeClient.parseClientHello(dataHex, dataHex.length);
    BeaconLog.logDebug("EKE_Client", "parseClientHello:", " " + state);
    return state;
  }

  public final byte[] createServerHello()
  {
    return nativeClient.createServerHello().getBuffer();
  }
  
  /**
   * Runs once when the class is initialized, before any constructor body, so the library is loaded
   * before the first SpcSession is created here.
   */
  static
  {
    System.loadLibrary("sakep-client");
  }

  public final byte[] generateServerMsg(String msg) {
    BeaconLog.logDebugConditional(TAG, "generateServerMsg", "encoding..:" + msg);

    return nativeClient.createRecordMsg(msg).getBuffer();
  }

  public final int parseClientAck(byte[] dataHex)
  {
    int state = nativeClient.parseClientAck(dataHex, dataHex.length);
    BeaconLog.logDebug(TAG, "parseClientAck:", " " + state);
    return state;
  }

  public final byte[] createServerAck()
  {
    return nativeClient.createServerAck().getBuffer();
  }

  public final byte[] parseClientMsg(byte[] data) {

    Buffer b = nativeClient.parseRecordMsg(data, data.length);

    // A String is built from the decoded bytes only for the log; the buffer itself is returned.
    BeaconLog.logDebugConditional(TAG, "parseClientMsg", "decoded..:" + new String(b.getBuffer()));

    return b.getBuffer();
  }
}
