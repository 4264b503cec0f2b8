/*
 * Keeps a bounded record of recently seen keys in a private SharedPreferences file named after
 * TAG. Each key maps to the time of its last write, in seconds. When 20 entries are stored, the
 * entry with the smallest timestamp is removed before a new key is added. contains reads a key's
 * stored value and then records the key through setGearBlackList, so the first query for a key
 * returns false and later queries return true. Both methods share the lazily created preferences
 * handle.
 */
package com.samsung.android.beaconmanager.appmanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.android.beaconmanager.utils.DLog;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AppBlackList {

    public static final String TAG = "AppBlackList";

    static private final int BLACKLIST_LEN = 20;
    public static final int TIME_PARSE_POS = 9;
    /**
     * Created by whichever method runs first and shared by all later calls.
     */
    static private SharedPreferences mBlackListPreference = null;
    /**
     * Only the last key written in this process; a repeat of it is skipped, so its timestamp is
     * not refreshed.
     */
    static private String LatestKey = "";

    public static void setGearBlackList(String key, Context ct) {

        if (key == null || ct == null)
            return;

        // skip same key to add
        if (key.equals(LatestKey))
            return;

        try {
            SharedPreferences.Editor editor = null;
            if (mBlackListPreference == null) {
                mBlackListPreference = ct.getSharedPreferences(TAG, ct.MODE_PRIVATE);
            }

            Map<String, ?> tmpMap = mBlackListPreference.getAll();
            editor = mBlackListPreference.edit();

            // keep max item to BLACKLIST_LEN
            if (tmpMap.size() >= BLACKLIST_LEN) {
                Long tmpValue;
                String tmpKey = "", tmpVal = "";
                Long oldGear = Long.MAX_VALUE;
                String oldKey = "";
                Set mapSet = tmpMap.entrySet();
                Iterator mapIterator = mapSet.iterator();
                while (mapIterator.hasNext()) {
                    Map.Entry mapentry = (Map.Entry) mapIterator.next();
                    tmpKey = (String) mapentry.getKey();
                    tmpVal = mapentry.getValue().toString();
                    // Values come from putLong, so toString and parseLong recover the seconds. A
                    // non-numeric value throws, the catch below logs it, and nothing is written.
                    tmpValue = Long.parseLong(tmpVal);
                    // The strict comparison keeps the first entry met among equal timestamps.
                    if (tmpValue < oldGear) {
                        oldKey = tmpKey;
                        oldGear = tmpValue;
                    }
                }

                editor.remove(oldKey);
                DLog.s(TAG, "setGearWhiteList", "remove List : " + oldKey);
            }

            // Stored in seconds, so entries written within the same second tie.
            editor.putLong(key, (System.currentTimeMillis() / 1000L));
            LatestKey = key;
            DLog.s(TAG, "setGearWhiteList", "add List : " + key);

            editor.apply();
        } catch (Exception e) {
            DLog.e(TAG, "setGearBlackList", "" + e);
        }
    }

    /**
     * The lookup happens before the key is recorded, so the result reflects the state before this
     * call. Example: an unseen key gives -1 and false and is then stored; the next query with the
     * same key returns true. A null context with no handle yet throws, and the method returns
     * false.
     */
    static public boolean contains(String key, Context ct) {
        boolean ret = false;
        long result = -1;

        try {
            if (mBlackListPreference == null) {
                mBlackListPreference = ct.getSharedPreferences(TAG, ct.MODE_PRIVATE);
            }
            result = mBlackListPreference.getLong(key, -1);
            setGearBlackList(key, ct);

            if (result != -1)
                ret = true;
        } catch (Exception e) {
            DLog.d(TAG, "contains", "" + e);
        }

        return ret;
    }
}
