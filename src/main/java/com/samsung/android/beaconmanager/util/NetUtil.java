/*
 * Reads and formats the device's Bluetooth, BLE and Wi-Fi MAC addresses and derives values from
 * them. The BLE address comes from a vendor getLEAddress method found by reflection. It falls back
 * to the classic Bluetooth address when that method is missing or reports all zeros. A P2P address
 * is made from the Wi-Fi one by adding 2 to the first octet. isValidMacAddress defines the
 * accepted lowercase, colon-separated form, and calculateChecksum XORs the parsed bytes of such a
 * string into one byte.
 */
package com.samsung.android.beaconmanager.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Formatter;
import java.util.Locale;

public final class NetUtil {
  static final String TAG = "NetUtil";
  private static final int MAC_LENGTH = 17;

  /**
   * Returns null when there is no adapter, when getLEAddress returns null, or when invoking it
   * fails, because mac is still null then.
   */
  public static String getBleMacAddress() {
    BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBtAdapter == null) {
      BeaconLog.logWarningMessage(TAG, "getBleMacAddress", "mBtAdapter == null");
      return null;
    } else {
      String mac = null;
      try {
        Method method = mBtAdapter.getClass().getMethod("getLEAddress", new Class<?>[0]);
        try {
          mac = (String) method.invoke(mBtAdapter);
          if (mac == null) {
            BeaconLog.logWarningMessage(TAG, "getBleMacAddress", "mBtAdapter.getLEAddress() == null");
            return null;
          } else if (mac.equals("00:00:00:00:00:00")) {
            BeaconLog.logWarningMessage(TAG, "getBleMacAddress", "use same address with BT");
            mac = getBtMacAddress();
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      } catch (NoSuchMethodException e) {
        BeaconLog.logWarningMessage(TAG, "getBleMacAddress", "No Method. means mac is same.");
        mac = getBtMacAddress();
      }
      return mac;
    }
  }

  /**
   * Needs a non-null context with a Wi-Fi service; only missing connection info yields null.
   */
  public static String getWifiMacAddress(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo == null)
      return null;
    return wifiInfo.getMacAddress();
  }

  /**
   * "a0:11:22:33:44:55" has first octet 160, plus 2 gives 162, so the result is
   * "a2:11:22:33:44:55" with the rest lowercased. The input needs at least two characters. A first
   * octet of fe or ff becomes three digits, "100" or "101". A non-hex first octet returns an empty
   * string.
   */
  public static String getP2pMacFromWifiMac(String wifiMac) {
    if (wifiMac == null) {
      return null;
    }
    String hexByte = "";
    String p2pMac = "";

    Formatter m_formatter = new Formatter();
    String first_part = wifiMac.substring(0, 2);
    try {
      int value = Integer.parseInt(first_part, 16);
      value += 2; // plus 2
      m_formatter.format("%02x", value);
      hexByte = m_formatter.toString().toLowerCase(Locale.ENGLISH);
      p2pMac = hexByte + wifiMac
          .substring(2, wifiMac.length())
          .toLowerCase(Locale.ENGLISH);
      p2pMac = p2pMac.toLowerCase(Locale.ENGLISH);
    } catch (NumberFormatException exception) {
      BeaconLog.logErrorMessage(TAG, "getDeviceP2pMacFromWifiMac", "NumberFormatException");
    } finally {
      m_formatter.close();
    }
    // This is a conditional debug log, so the MAC text is left out when marked text is off.
    BeaconLog.logDebugConditional(TAG, "getP2pMacFromWifiMac", wifiMac + ">> change to >>" + p2pMac);
    return p2pMac;
  }

  /**
   * Each byte becomes two lowercase hex digits with negatives read as unsigned, so {-96, 17} gives
   * "a0:11". Null throws.
   */
  public static String toMacString(byte[] mac) {
    StringBuilder sb = new StringBuilder(18);
    for (byte b : mac) {
      if (sb.length() > 0)
        sb.append(':');
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /**
   * Null when there is no adapter or the adapter reports no address.
   */
  public static String getBtMacAddress() {
    // get BT MAC
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    String mac = null;
    if (btAdapter == null) {
      BeaconLog.logWarningMessage(TAG, "getBtMacAddress", "mBtAdapter == null");
    } else {
      mac = btAdapter.getAddress();
      if (mac == null) {
        BeaconLog.logWarningMessage(TAG, "getBtMacAddress", "mBtAdapter.getAddress() == null");
        return null;
      }
    }
    return mac;
  }

  private static String getFormattedWifiMac(Context context) {
    return getP2pMacFromWifiMac(getWifiMacAddress(context));
  }


  /**
   * Accepts exactly 17 characters, where the first two of each group of three are 0-9 or a-f and
   * the third is a colon, as in "a0:11:22:33:44:55". Uppercase letters and the all-zero address
   * are rejected.
   */
  public static boolean isValidMacAddress(String mac) {
    if (mac == null) {
      return false;
    }
    if ((mac.length() != MAC_LENGTH) || (mac.equals("00:00:00:00:00:00"))) {
      return false;
    }
    for (int i = 0; i < MAC_LENGTH; i++) {
      char c = mac.charAt(i);
      switch (i % 3) {
        case 0:
        case 1:
          // hex digit, uppercase not allowed
          if (((c >= '0') && (c <= '9'))
              || ((c >= 'a') && (c <= 'f')))
            continue;
          return false;
        case 2:
          // colon
          if (c == ':')
            continue;
          return false;
      }
    }
    return true;
  }

  /**
   * XORs all bytes, so "01:02:04:00:00:00" gives 7. A zero result, as for "01:02:03:00:00:00",
   * becomes -128 (0x80), so the returned checksum is never 0 from here. A null mac returns 0
   * through the caught exception. Malformed hex throws from macToBytes, which runs before the try.
   */
  public static byte calculateChecksum(String mac) {
    byte[] macBytes = macToBytes(mac);
    try {
      byte checksum = macBytes[0];
      for (int i = 1; i < macBytes.length; i++) {
        checksum ^= macBytes[i];
      }
      if (checksum == 0) {
        checksum = -128;
      }
      return checksum;
    } catch (Exception e) {
    }
    return 0;
  }

  /**
   * Null unless connection info, BSSID and SSID are all present. An SSID longer than two
   * characters that is wrapped in quotes loses them, so "\"Home\"" becomes Home.
   */
  private static String getWifiSsid(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if ((wifiInfo == null) || (wifiInfo.getBSSID() == null) || (wifiInfo.getSSID() == null)) {
      return null;
    }
    String ssid = wifiInfo.getSSID();
    if ((ssid.length() > 2) && (ssid.startsWith("\"")) && (ssid.endsWith("\"")))
      ssid = wifiInfo.getSSID().substring(1, wifiInfo.getSSID().length() - 1);
    return ssid;
  }

  private static String getWifiBssid(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    if (wifiInfo == null) {
      return null;
    }

    return wifiInfo.getBSSID();
  }

  /**
   * toByteArray adds a sign byte for values from 0x80, so "ff" gives {0, -1}, and taking the last
   * byte keeps the low 8 bits. A wider group is also cut to its low byte. A non-hex group throws
   * NumberFormatException.
   */
  private static byte[] macToBytes(String mac) {
    if (mac == null) {
      return null;
    }
    String[] macArray = mac.split(":");
    byte[] macBytes = new byte[macArray.length];
    for (int i = 0; i < macArray.length; i++) {
      BigInteger bigInt = new BigInteger(macArray[i], 16);
      byte[] tmp = bigInt.toByteArray();
      macBytes[i] = tmp[tmp.length - 1];
    }
    return macBytes;
  }
}
