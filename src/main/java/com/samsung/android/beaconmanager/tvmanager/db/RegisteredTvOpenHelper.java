/*
 * SQLiteOpenHelper for registeredTvList.db that creates the registeredTV table on first open, with
 * an autoincrement _id key and TEXT columns named by RegisteredTvDbHelper's constants. On a
 * version change it drops and recreates that table. Its owner passes itself in and asks it for
 * readable or writable handles.
 */
package com.samsung.android.beaconmanager.tvmanager.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class RegisteredTvOpenHelper extends SQLiteOpenHelper {
	final RegisteredTvDbHelper tvDatabase;
	/**
	 * The column names come from RegisteredTvDbHelper, so renaming a constant there changes the
	 * schema built here. The ble column is last here but placed in another order on insert, which
	 * works because ContentValues sets values by column name.
	 */
	String CREATE_TABLE_SQL = "CREATE TABLE "
			+ RegisteredTvDbHelper.TABLE_NAME + "("
			+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT , "
			+ RegisteredTvDbHelper.COLUMN_NAME + " TEXT, "
			+ RegisteredTvDbHelper.COLUMN_BT + " TEXT, "
			+ RegisteredTvDbHelper.COLUMN_P2P + " TEXT , "
			+ RegisteredTvDbHelper.COLUMN_WIFI + " TEXT, "
			+ RegisteredTvDbHelper.COLUMN_ETHERNET + " TEXT , "
			+ RegisteredTvDbHelper.COLUMN_SSID + " TEXT , "
			+ RegisteredTvDbHelper.COLUMN_BSSID + " TEXT , "
			+ RegisteredTvDbHelper.COLUMN_ALLOWED_SERVICE + " TEXT , "
			+ RegisteredTvDbHelper.COLUMN_BLE + " TEXT " + "); ";

	public RegisteredTvOpenHelper(RegisteredTvDbHelper registeredTvDbHelper,
			Context context) {
		super(context, RegisteredTvDbHelper.DB_NAME, null, RegisteredTvDbHelper.DB_VERSION);
		tvDatabase = registeredTvDbHelper;
	}

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored TV, and onCreate rebuilds the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + RegisteredTvDbHelper.TABLE_NAME);
        onCreate(db);
    }
}
