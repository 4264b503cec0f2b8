/*
 * Stores registered TVs as rows in one SQLite table, with a column for each network address plus
 * the model name, access-point details and a service value. Each public operation first gets a
 * handle from RegisteredTvOpenHelper, which creates the table on first use, and keeps it in the
 * shared database field. closeDatabase closes whatever that field last held, so some other
 * operation must have run first. Delete, rename and lookup all match rows by the BLE address
 * column.
 */
package com.samsung.android.beaconmanager.tvmanager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.samsung.android.beaconmanager.util.BeaconLog;

public final class RegisteredTvDbHelper {
    private static final String TAG = "RegisteredTvDBHelper";

    public static final int DB_VERSION = 1;
    public static final String DB_NAME = "registeredTvList.db";

    public static final String TABLE_NAME = "registeredTV";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_BT = "bt";
    public static final String COLUMN_P2P = "p2p";
    public static final String COLUMN_WIFI = "wifi";
    public static final String COLUMN_ETHERNET = "ethernet";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_BSSID = "bssid";
    public static final String COLUMN_BLE = "ble";
    public static final String COLUMN_ALLOWED_SERVICE = "allowedservice";

    /**
     * Opens the database file and builds the schema; the table does not exist until one of its
     * get...Database calls triggers onCreate.
     */
    private RegisteredTvOpenHelper dbHelper;
    /**
     * Holds the last handle fetched by any operation; every call reassigns it, and closeDatabase
     * closes it.
     */
    private SQLiteDatabase database;

    public RegisteredTvDbHelper(Context context) {
        BeaconLog.logErrorMessage(TAG, "RegisteredTvDBHelper", "DB created");
        dbHelper = new RegisteredTvOpenHelper(this, context);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public final long insertTv(String modelName, String btMac, String bleMac, String p2pMac, String wiFiMac, String ethernetMac, String connectedApSsid, String connectedApBssid, int supportedService) {
        database = dbHelper.getWritableDatabase();
        StringBuffer mess = new StringBuffer();
        mess.append(" modelName ").append(" ").append(modelName);
        mess.append(" ").append(" bleMac ").append(" ").append(bleMac);
        BeaconLog.logInfo(TAG, "insert", mess.toString());
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, modelName);
        values.put(COLUMN_BT, btMac);
        values.put(COLUMN_BLE, bleMac);
        values.put(COLUMN_P2P, p2pMac);
        values.put(COLUMN_WIFI, wiFiMac);
        values.put(COLUMN_ETHERNET, ethernetMac);
        values.put(COLUMN_SSID, connectedApSsid);
        values.put(COLUMN_BSSID, connectedApBssid);
        // The service value is written as text because the column is declared TEXT; for example, 5
        // is stored as "5".
        values.put(COLUMN_ALLOWED_SERVICE, String.valueOf(supportedService));
        return database.insert(TABLE_NAME, null, values);
    }

    public final void closeDatabase() {
        // Throws NullPointerException if no operation has opened a database yet.
        database.close();
    }

    public final void deleteTvByBleMac(String bleMac) {
        database = dbHelper.getWritableDatabase();
        // The address is bound as a parameter, so its text is matched literally; every row with
        // that BLE address is removed, and no match leaves the table unchanged.
        database.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_BLE + " = ?;", new Object[]{bleMac});
    }

    public final void updateTvName(String bleMac, String deviceValue) {
        database = dbHelper.getWritableDatabase();
        // Renames every row whose BLE address matches; with no matching row the table is
        // unchanged.
        database.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_NAME + " = ? WHERE " + COLUMN_BLE + " = ? ;", new Object[]{deviceValue, bleMac});
    }

    /**
     * Returns a cursor over the rows with the given BLE address, or null if opening or querying
     * raises NullPointerException; the caller must close a returned cursor.
     */
    private Cursor searchByBleMac(String bleMac) {
        Cursor cursor = null;
        try {
            database = dbHelper.getReadableDatabase();
            // String.valueOf turns a null address into the text "null", which is then matched
            // literally.
            cursor = database.rawQuery("SELECT * from " + TABLE_NAME + " where " + COLUMN_BLE + " = ?", new String[]{String.valueOf(bleMac)});
        } catch (NullPointerException e) {
            BeaconLog.logErrorMessage(TAG, "searchbyBleMac", "NULL");
        }
        return cursor;
    }

    public final Cursor getAllTvs() {
        database = dbHelper.getReadableDatabase();
        // Returns every row, including the autoincrement _id column; the caller must close the
        // cursor.
        return database.rawQuery("SELECT  * FROM " + TABLE_NAME, null);
    }
}
