/*
 * Asks the user for one category of runtime permissions and reports the outcome. onCreate reads
 * the category and an optional broadcast action from the launching intent's extras. onStart finds
 * which of the category's permissions are still denied, then either finishes, requests them, or,
 * outside setup, shows a dialog with a settings button once a plain request is not worth trying.
 * onRequestPermissionsResult either turns the continuity setting on and broadcasts a
 * nearby-scanning intent, or replies on the caller's action, and it finishes on every branch. The
 * permissionCategory and resultAction fields carry the launch extras between these callbacks.
 */
package com.samsung.android.beaconmanager.permission;

import common.SettingsUtil;

import permissionui.DialogCancelListener;
import permissionui.DialogClickListener;
import permissionui.DialogKeyListener;
import permissionui.PermissionCategory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;

import preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class PermissionActivity extends Activity {
    /**
     * Fallback passed to getInt, so a missing extra maps to NONE, as does any value other than 1
     * or 2.
     */
    public static final int DEFAULT_CATEGORY = 0;
    /**
     * Stays IDLE when the intent has no extras at all, so such a launch takes the non-setup path
     * in onStart.
     */
    public PermissionCategory permissionCategory = PermissionCategory.IDLE;

    /**
     * Broadcast action named by the caller; while it is null, replyResult sends nothing.
     */
    public String resultAction;

    /**
     * Keeps the category's permissions that checkSelfPermission reports as denied, in the
     * category's order, and an empty result means nothing needs asking. The capacity covers the
     * case where all are denied.
     */
    public final ArrayList getDeniedPermissions() {
        String[] permissions = permissionCategory.permissions;
        ArrayList denied = new ArrayList(permissions.length);

        for (String permission : permissions) {
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                denied.add(permission);
            }
        }
        BeaconLog.logInfo("PermissionActivity", "getDeniedPermission", "denied=" + denied);
        return denied;
    }

    /**
     * Sends a bare broadcast on the caller's action so it learns the flow has ended; any exception
     * is only logged, so the caller can still finish.
     */
    public final void replyResult() {
        if (resultAction != null) {
            BeaconLog.logInfo("PermissionActivity", "replyResult", "reply to " + resultAction);
            try {
                Intent intent = new Intent(resultAction);
                sendBroadcast(intent);
            } catch (Exception e) {
                BeaconLog.logInfo("PermissionActivity", "replyResult", "Exception" + e.getMessage());
            }
        }
    }

    /**
     * The category's requestCode comes back in onRequestPermissionsResult, where it selects the
     * idle branch or the reply branch.
     */
    public final void requestDeniedPermissions(ArrayList deniedList) {
        String[] denied = (String[]) deniedList.toArray(new String[0]);
        int code = permissionCategory.requestCode;
        BeaconLog.logInfo("PermissionActivity", "requestDeniedPermissions",
                "denied=" + Arrays.toString(denied) + ", code=" + code);
        requestPermissions(denied, code);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argument = getIntent().getExtras();
        if (argument != null) {
            // 1 = idle, 2 = setup, anything else = none
            int category = argument.getInt("permission_category", DEFAULT_CATEGORY);
            permissionCategory = category != 1
                    ? category != 2 ? PermissionCategory.NONE : PermissionCategory.SETUP
                    : PermissionCategory.IDLE;
            resultAction = argument.getString("result_action");
        }
        BeaconLog.logInfo("PermissionActivity", "onCreate", "PermissionCategory=" + permissionCategory);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // An empty grantResults array means the request was interrupted, so nothing was granted.
        boolean isGrantedAll = grantResults.length > 0;
        // Example: results {GRANTED, DENIED} leave the flag false, and a single GRANTED leaves it
        // true.
        for (int result : grantResults) {
            isGrantedAll = isGrantedAll && result == PackageManager.PERMISSION_GRANTED;
        }
        BeaconLog.logInfo("PermissionActivity", "onRequestPermissionResult",
                "requestCode=" + requestCode + ", isGrantedAll=" + isGrantedAll);

        // Any denial replies to the caller. A full grant with requestCode 1 enables continuity and
        // broadcasts instead of replying, and a full grant with any other code just replies.
        if (!isGrantedAll) {
            BeaconLog.logWarningMessage("PermissionActivity", "onRequestPermissionsResult",
                    "Not granted all permissions requested");
            replyResult();
        } else if ((requestCode != 1
                ? requestCode != 2 ? PermissionCategory.NONE : PermissionCategory.SETUP
                : PermissionCategory.IDLE) == PermissionCategory.IDLE) {
            // Writes 1, replacing the 0 that onStart wrote before it requested.
            SettingsUtil.setContinuitySettings(getContentResolver(), 1);
            BeaconLog.logInfo("PermissionActivity", "onRequestPermissionResult",
                    "granted all permissions requested, turn on continuity settings");
            Intent intent = new Intent("com.samsung.android.nearbyscanning");
            intent.addFlags(0x01000020);
            sendBroadcast(intent);
        } else {
            replyResult();
        }

        // Runs on every branch, so the activity lasts for a single request round.
        finish();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Setup requests directly, with no rationale check or dialog, and replies to the caller
        // even when nothing was denied.
        if (permissionCategory == PermissionCategory.SETUP) {
            ArrayList deniedList = getDeniedPermissions();
            if (deniedList.isEmpty()) {
                BeaconLog.logInfo("PermissionActivity", "requestSetupPermission", "nothing to request");
                replyResult();
                finish();
            } else {
                requestDeniedPermissions(deniedList);
            }
        } else {
            // Every non-setup category, NONE included, lands here and first writes 0 to the
            // continuity setting, before any denial is known.
            SettingsUtil.setContinuitySettings(getContentResolver(), 0);
            ArrayList deniedList = getDeniedPermissions();
            if (deniedList.isEmpty()) {
                BeaconLog.logInfo("PermissionActivity", "requestIdlePermission", "nothing to request");
                finish();
            } else {
                // Defaults to true, so the first request goes to the system prompt, even though
                // shouldShowRequestPermissionRationale also returns false before any request has
                // been made.
                boolean isFirstRequestPermission = getSharedPreferences("beaconmanager", 0)
                        .getBoolean("is_first_request_permission", true);
                BeaconLog.logDebug("PreferenceUtil", "isFirstRequestPermission",
                        "ret=" + isFirstRequestPermission);
                // true once any denied permission no longer offers a rationale
                boolean hasNoRationale = false;
                Iterator iterator = deniedList.iterator();

                while (iterator.hasNext()) {
                    String permission = (String) iterator.next();
                    hasNoRationale = hasNoRationale || !shouldShowRequestPermissionRationale(
                            permission);
                }

                // Example: on a later launch with two denied permissions, one with a rationale and
                // one without, hasNoRationale is true and the flag is false, so the settings
                // dialog is shown instead of requesting again.
                if (!hasNoRationale || isFirstRequestPermission) {
                    BeaconLog.logInfo("PermissionActivity", "requestIdlePermission", "call requestPermissions");
                    // Cleared before requesting so that later launches rely on the rationale check
                    // alone.
                    PreferenceUtil.setFirstRequestPermission(this, false);
                    requestDeniedPermissions(deniedList);
                } else {
                    BeaconLog.logInfo("PermissionActivity", "requestIdlePermission",
                            "show permission dialog with settings button");
                    int style;
                    // Keeps only the night-mode bits of uiMode, so light and dark each get the
                    // matching device-default alert theme.
                    int currentNightMode = getResources().getConfiguration().uiMode & 48;
                    switch (currentNightMode) {
                        case 0x00000010:
                            style = android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
                            break;
                        case 0x00000020:
                            style = android.R.style.Theme_DeviceDefault_Dialog_Alert;
                            break;
                        default:
                            BeaconLog.logWarningMessage("PermissionActivity", "getDialogTheme",
                                    "wrong currentNightMode: " + currentNightMode);
                            style = -1;
                            break;
                    }
                    // The negative button's listener gets 0 and the settings button's gets 1, each
                    // bound to this activity.
                    AlertDialog alertDialog = new AlertDialog.Builder(this, style)
                            .setMessage(R.string.permission_dialog_message)
                            .setOnCancelListener(new DialogCancelListener(this))
                            .setNegativeButton(android.R.string.cancel, new
                                    DialogClickListener(this, 0))
                            .setPositiveButton(R.string.permission_dialog_setting, new
                                    DialogClickListener(this, 1)).setOnKeyListener(new DialogKeyListener()).create();
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        // Gravity value 80 places the dialog at the bottom of the screen.
                        window.setGravity(80);
                    }
                    alertDialog.show();
                }
            }
        }
    }
}
