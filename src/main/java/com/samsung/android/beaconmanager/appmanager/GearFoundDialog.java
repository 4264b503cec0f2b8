/*
 * Shows an alert built from activity_gear_found that names the device by its NAME extra, or by its
 * MAC extra when NAME is absent. The setup button calls startSetup, which starts the catalog's
 * setup activity with MAC and DATA copied from the launching intent, and then finishes. The cancel
 * button and cancelling the dialog only finish. The dialog is kept in a field so onDestroy can
 * dismiss it while it is still showing.
 */
package com.samsung.android.beaconmanager.appmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;

/**
 * Tells the user that a wearable was found nearby and offers its setup: OK hands the device to
 * the wearable manager, Cancel and back close the screen.
 */
public class GearFoundDialog extends Activity {
    private static final String TAG = "GearFoundDialog";
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        String name = intent.getStringExtra("NAME");
        View view = getLayoutInflater().inflate(R.layout.activity_gear_found, null);
        ((TextView) view.findViewById(R.id.gear_found_message)).setText(
                getString(R.string.gear_found_message, name != null ? name : intent.getStringExtra("MAC")));
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gear_found_title)
                .setView(view)
                .setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        startSetup(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * The setup screen named by the catalog entry, in the manager package the packet named (or the
     * catalog's own package when it named none), gets the device's MAC and packet data.
     */
    void startSetup(Intent found) {
        String manager = found.getStringExtra("MANAGER");
        Intent setup = new Intent();
        // Only the package varies here. The class is always AppCatalog.wearableApp.action, the
        // catalog's setup activity, so a package named by MANAGER must contain that class or the
        // start fails.
        setup.setClassName(manager != null && !manager.isEmpty() ? manager : AppCatalog.wearableApp.packageName,
                AppCatalog.wearableApp.action);
        setup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setup.putExtra("MAC", found.getStringExtra("MAC"));
        setup.putExtra("DATA", found.getByteArrayExtra("DATA"));
        // A missing activity is only logged, and the caller finishes the screen either way.
        try {
            startActivity(setup);
        } catch (ActivityNotFoundException e) {
            BeaconLog.logWarningWithThrowable(TAG, "startSetup", "ActivityNotFoundException", e);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing a dialog that is still showing before the activity goes keeps its window from
        // outliving the activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
