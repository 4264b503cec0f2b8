/*
 * Writes the first-permission-request flag as a boolean; apply saves it in the background without
 * blocking the caller.
 */
package preference;

import android.content.Context;

/** The app's preferences file "beaconmanager". */
public final class PreferenceUtil {
    public static void setFirstRequestPermission(Context context, boolean first) {
        context.getSharedPreferences("beaconmanager", 0).edit().putBoolean("is_first_request_permission", first).apply();
    }
}
