package common;

import android.content.ContentResolver;
import android.provider.Settings;

/** The continuity setting (1 on, 0 off) that turns nearby scanning on for other apps. */
public final class SettingsUtil {
    public static void setContinuitySettings(ContentResolver resolver, int value) {
        Settings.System.putInt(resolver, "continuity", value);
    }
}
