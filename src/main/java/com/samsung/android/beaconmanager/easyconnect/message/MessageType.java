/*
 * Frame types for BinaryMessage; unknown codes parse as NONE, and NONE encodes as 127.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

public enum MessageType {
  EKE_INITIAL_SETUP_0X11, EKE_SERVER_HELLO_0X12, EKE_CLIENT_HELLO_0X13, EKE_SERVER_ACK_0X14, EKE_CLIENT_ACK_0X15, EKE_SEVER_SEND_0X1B, EKE_CLIENT_SEND_0X1C,

  NONE
}
