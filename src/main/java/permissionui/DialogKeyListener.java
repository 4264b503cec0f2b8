package permissionui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Leaves every key to the dialog, so back cancels it. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }
}
