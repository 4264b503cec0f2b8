/*
 * Request for "wificon" that carries scan_ssid, bssid, passphrase and an integer key_mgmt code in
 * its JSON. setKeyMgmtFromConfiguration derives the key_mgmt code from the key-management,
 * protocol and pairwise-cipher bitsets of an Android WifiConfiguration. setKeyMgmt writes a given
 * code directly.
 */
package com.samsung.android.beaconmanager.easyconnect.message;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import org.json.JSONObject;

public final class WifiConnectRequest extends Request
{
  private static final String TAG = "reqWificonf";

  public WifiConnectRequest()
  {
    super("wificon");
  }

  public WifiConnectRequest(JSONObject json) {
    super(json);
  }

  private void setKeyMgmt(int keyMgmt) {
    putInt("key_mgmt", keyMgmt);
  }

  // Result codes: WPA 2 TKIP, 3 CCMP, 4 both; RSN 5 TKIP, 6 CCMP, 7 both; 0 open
  private void setKeyMgmtFromConfiguration(WifiConfiguration configuration) {
    // Starts at KeyMgmt.NONE, which is 0. A WPA_PSK or bit-4 branch that finds no matching
    // protocol or cipher keeps this open code.
    int keyMgmt = WifiConfiguration.KeyMgmt.NONE; 
    Log.i("reqWificonf", "config:" + configuration.toString());

    // An allowed NONE overrides every other bit. WPA_PSK is checked only when NONE is clear.
    if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
      keyMgmt = WifiConfiguration.KeyMgmt.NONE;
    }else{
      if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
        // RSN is checked before WPA, so a config that allows both protocols gets an RSN code.
        // Example: WPA_PSK with RSN, CCMP and TKIP first sets 6, then 7.
        if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
          if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP)) {
            keyMgmt = 6;
            if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
              keyMgmt = 7;
          } else if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP)) {
            keyMgmt = 5;
          }
        } else if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
          if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP)) {
            keyMgmt = 3;
            if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
              keyMgmt = 4;
          } else if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP)) {
            keyMgmt = 2;
          }
        }
      } else if ((configuration.allowedKeyManagement.size() > 4) && (configuration.allowedKeyManagement.get(4))) {
        if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.CCMP)) {
          keyMgmt = 6;
          if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP))
            keyMgmt = 7;
        } else if (configuration.allowedPairwiseCiphers.get(WifiConfiguration.PairwiseCipher.TKIP)) {
          keyMgmt = 5;
        }
      } else {
        // Reached when NONE, WPA_PSK and bit 4 are all clear. The case is logged and sent as 5.
        Log.i("reqWificonf", "error....");
        keyMgmt = 5;
      }
    } 
    putInt("key_mgmt", keyMgmt);
  }

  private void setScanSsid(String scanSsid) {
    putString("scan_ssid", scanSsid);
  }

  private String getScanSsid() {
    return getString("scan_ssid");
  }

  private void setBssid(String bssid) {
    putString("bssid", bssid);
  }

  private String getBssid() {
    return getString("bssid");
  }

  private void setPassphrase(String passphrase) {
    putString("passphrase", passphrase);
  }

  private String getPassphrase() {
    return getString("passphrase");
  }

  private int getKeyMgmt() {
    // Uses -1 for a missing key_mgmt, which keeps it distinct from the open code 0.
    return getInt("key_mgmt", -1);
  }
}
