/*
 * Reads and changes registered-TV rows in a content provider at one fixed URI, keyed by the ble
 * column. Updates rename a row, deletes remove it, and reads either count rows or turn each row
 * into a Tv through makeTv. The Context given to the constructor supplies the ContentResolver for
 * every call, and terminate only logs.
 */
package com.samsung.android.beaconmanager.tvmanager.register;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.samsung.android.beaconmanager.utils.DLog;
import com.samsung.android.library.beaconmanager.Tv;

import java.util.ArrayList;

public class RegisterTvDBHelper {
    private static final String TAG = "RegisterTvDBHelper";
    private Context mContext = null;
    private static final String URL = "content://com.samsung.android.easysetup.registeredtv";
    /**
     * Every query, update and delete targets this single URI. Rows are picked by a where clause on
     * the ble column, not by URI path.
     */
    private static final Uri REGISTEREDTV_CONTENT_URI
            = Uri.parse(URL);


    /**
     * Column names of the provider's table. makeTv reads all of them, and the ble column is the
     * key for update and delete.
     */
    private static final String BT_MAC = "bt";
    private static final String TV_MODEL_NAME = "name";
    private static final String ALLOW_SERVICE = "allowedservice";
    private static final String BLE_MAC = "ble";
    private static final String P2P_MAC = "p2p";
    private static final String WIFI_MAC = "wifi";
    private static final String AP_SSID = "ssid";
    private static final String AP_BSSID = "bssid";
    private static final String ETHER_MAC = "ethernet";


    public RegisterTvDBHelper(Context context) {
        mContext = context;

    }

    public void terminate() {
        DLog.i(TAG, "terminate", "");
    }

    /**
     * Sets only the name column of rows whose ble column equals the given value, returning true
     * when at least one row changed. A null or empty name skips the call. Exceptions are
     * swallowed, so false covers no match, bad input and provider errors alike. String.valueOf
     * turns a null ble into the text "null".
     */
    public boolean updateRegisteredTv(String ble, String name) {
        try {
            if (name != null && name.length() > 0) {
                ContentValues update_val = new ContentValues();
                update_val.put(TV_MODEL_NAME, name);
                int update_count = mContext.getContentResolver().update(
                        REGISTEREDTV_CONTENT_URI, update_val, BLE_MAC
                                + " = ?", new String[] { String.valueOf(ble) });
                if (update_count > 0) {
                    DLog.d(TAG, "doUpdateTv", "update_count :" + update_count);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Unlike the update, this delete has no try, so a provider exception reaches the caller. The
     * count is only logged.
     */
    public void removeRegisteredTv(String ble) {
        int delete_count = mContext.getContentResolver().delete(REGISTEREDTV_CONTENT_URI, BLE_MAC
                + " = ?", new String[] { String.valueOf(ble) });
        DLog.i(TAG, "removeRegisteredTv", "delete_count:" + delete_count);
    }

    /**
     * Expects the cursor to be positioned on a row. The allowedservice column is parsed as a
     * decimal int, so a null or non-numeric value throws NumberFormatException, which
     * getRegisteredTvList catches.
     */
    private Tv makeTv(Cursor cur) {
        String modelName =
                cur.getString(cur
                        .getColumnIndex(TV_MODEL_NAME));
        String btMac =
                cur.getString(cur
                        .getColumnIndex(BT_MAC));
        String bleMac =
                cur.getString(cur
                        .getColumnIndex(BLE_MAC));
        String p2pMac =
                cur.getString(cur
                        .getColumnIndex(P2P_MAC));
        String wifiMac =
                cur.getString(cur
                        .getColumnIndex(WIFI_MAC));
        String ethernetMac =
                cur.getString(cur
                        .getColumnIndex(ETHER_MAC));
        String apSsid =
                cur.getString(cur
                        .getColumnIndex(AP_SSID));
        String apBssid =
                cur.getString(cur
                        .getColumnIndex(AP_BSSID));
        String supportSvc =
                cur.getString(cur
                        .getColumnIndex(ALLOW_SERVICE));
        int service = Integer.parseInt(supportSvc);

        Tv tv = new Tv(modelName, btMac, bleMac, p2pMac, wifiMac,
                ethernetMac, apSsid, apBssid, service);

        return tv;
    }


    /**
     * Walks each row from moveToFirst through moveToNext. If makeTv throws partway, the catch
     * keeps the Tvs already added, so the list may be partial. A null cursor yields an empty list,
     * and finally closes the cursor on every path.
     */
    public ArrayList<Tv> getRegisteredTvList() {
        ArrayList<Tv> mRegisteredTvList = new ArrayList<Tv>();

        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(REGISTEREDTV_CONTENT_URI, null,
                    null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    if (cur.moveToFirst()) {
                        do {
                            Tv tv = makeTv(cur);
                            mRegisteredTvList.add(tv);
                        } while (cur.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, "TvRegisterControl ", "can't read DB :" + e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        DLog.e(TAG, "getRegisteredTvList ", "Count:" + mRegisteredTvList.size());

        return mRegisteredTvList;
    }

    /**
     * Returns the cursor's row count, or 0 when the query returns null or throws. The cursor is
     * closed in finally.
     */
    public int getRegisteredTvCount() {
        int count = 0;
        Cursor cur = null;
        try {
            cur = mContext.getContentResolver().query(REGISTEREDTV_CONTENT_URI, null,
                    null, null, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    count = cur.getCount();
                }
            }
        } catch (Exception e) {
            DLog.e(TAG, "getRegisteredTvCount ", "error:" + e);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return count;
    }
}
