/*
 * Finishes the activity it was built with when its dialog is cancelled, so the screen behind a
 * dismissed prompt does not stay open.
 */
package permissionui;

import android.app.Activity;
import android.content.DialogInterface;

/** A cancelled permission dialog closes its screen. */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final Activity activity;

    public DialogCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
