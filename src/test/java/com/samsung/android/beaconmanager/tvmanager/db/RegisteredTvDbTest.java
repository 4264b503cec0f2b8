/*
 * Checks that upgrading the registered-TV database to the next schema version leaves its TV table
 * empty. One TV is stored through the helper first, then the open helper's upgrade is called
 * directly.
 */
package com.samsung.android.beaconmanager.tvmanager.db;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class RegisteredTvDbTest {
    @Test
    public void aVersionUpgradeRebuildsTheTvTable() {
        RegisteredTvDbHelper tvs = new RegisteredTvDbHelper(Host.context());
        tvs.insertTv("Living room", "AA:BB:CC:00:11:22", "AA:BB:CC:00:11:23", null, null, null, null, null, 3);
        RegisteredTvOpenHelper openHelper = new RegisteredTvOpenHelper(tvs, Host.context());
        SQLiteDatabase db = openHelper.getWritableDatabase();

        // The upgrade runs from the helper's current version to one above it, and afterwards the
        // table must still exist and hold zero rows.
        openHelper.onUpgrade(db, RegisteredTvDbHelper.DB_VERSION, RegisteredTvDbHelper.DB_VERSION + 1);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, RegisteredTvDbHelper.TABLE_NAME));
    }
}
