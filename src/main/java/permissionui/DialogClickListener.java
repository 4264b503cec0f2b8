/*
 * Handles a permission dialog's buttons. The button number given at construction, not the which
 * argument, picks the action, so each button needs its own listener, and the activity finishes
 * whichever button it is.
 */
package permissionui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/** Button 1 (Settings) opens this app's settings page; both buttons then close the screen. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final int button;

    public DialogClickListener(Activity activity, int button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (button == 1) {
            // The package URI built from the activity's own package name makes the settings page
            // open this app's entry.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        }
        activity.finish();
    }
}
