/*
 * Activity that exists only to show one dialog about the speaker app: either an install dialog
 * that opens the app's store page or a launch dialog that starts the installed app. onCreate reads
 * the package, app and device names, the store choice and the dialog type from the starting
 * intent. It finishes at once when the package or the type is missing. The dialog is built once
 * into the dialog field and reused, every button and back-key path finishes the activity, and
 * onDestroy dismisses the dialog if it is still showing.
 */
package com.samsung.android.beaconmanager.easyconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;

public class SpeakerAppDownloadDialog extends Activity {
    static final String TAG = "SpeakerAppDownloadDialog";

    /**
     * Values of the intent's dialogType extra. DIALOG_NONE is also the default, and it makes
     * onCreate finish without showing a dialog.
     */
    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_INSTALL = 1;
    public static final int DIALOG_LAUNCH = 2;

    /**
     * Set to this activity in onCreate; the dialog builders and the store intent use it as their
     * context.
     */
    Context activityContext;
    private String appName;
    private int dialogType;

    /**
     * Built by the first show call and then reused by later show calls instead of being rebuilt.
     */
    private Dialog dialog = null;
    String packageName = null;
    private String deviceName = "Samsung Wireless Audio";
    boolean useMarket = true;

    /**
     * Builds the install dialog on the first call, then shows it only if it is not already
     * visible, so repeated calls such as from onConfigurationChanged leave a single dialog on
     * screen.
     */
    private void showInstallDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activityContext)
                    .setTitle(appName)
                    .setMessage(getString(R.string.speaker_app_install_message, appName, deviceName, appName))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (!useMarket) {
                                intent.setData(Uri.parse("samsungapps://ProductDetail/" + packageName));
                            } else {
                                intent.setData(Uri.parse("market://details?id=" + packageName));
                            }

                            try {
                                activityContext.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                BeaconLog.logErrorWithThrowable(TAG, "speakerDownloadCheck", "ActivityNotFoundException", e);
                            }

                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BeaconLog.logInfo(TAG, "speakerDownloadCheck", "finish: User selects the cancel");
                            finish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                BeaconLog.logInfo(TAG, "speakerDownloadCheck", "finish: User selects the back key");
                                finish();
                            }
                            // All keys are consumed, and only back finishes the activity.
                            return true;
                        }
                    })
                    .create();
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Same build-once rule as showInstallDialog; here the OK button launches the app, then finishes.
     */
    private void showLaunchDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(activityContext)
                    .setTitle(getString(R.string.speaker_app_launch_title, appName))
                    .setMessage(getString(R.string.speaker_app_launch_message, deviceName, appName))
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Any exception from looking up or starting the launch intent is
                                // logged, and the activity finishes anyway.
                                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                                startActivity(intent);
                            } catch (Exception e) {
                                BeaconLog.logErrorMessage(TAG, "speakerDownloadCheck", e + "");
                            }
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            BeaconLog.logInfo(TAG, "speakerDownloadCheck", "finish: User selects the cancel");
                            finish();
                        }
                    }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                BeaconLog.logInfo(TAG, "speakerDownloadCheck", "finish: User selects the back key");
                                finish();
                            }
                            return true;
                        }
                    }).create();
        }

        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BeaconLog.logVerbose(TAG, "speakerDownloadCheck", "onConfigurationChanged newConfing.orientation: " + newConfig.orientation);

        if (dialogType == DIALOG_INSTALL) {
            showInstallDialog();
        } else if (dialogType == DIALOG_LAUNCH){
            showLaunchDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved so the dialog builders and their listeners use this activity as their context.
        activityContext = this;

        Intent intent = getIntent();

        if(intent != null) {
            // An absent extra keeps the field's default text.
            String extraDeviceName = intent.getStringExtra("deviceName");
            if (extraDeviceName != null) {
                deviceName = extraDeviceName;
            }
            packageName = intent.getStringExtra("packageName");
            appName = intent.getStringExtra("appName");
            if(appName == null) {
                // A missing appName falls back to a fixed default title.
                appName = "Wireless Audio - Multiroom";
            }

            useMarket = intent.getBooleanExtra("marketName", true);
            dialogType = intent.getIntExtra("dialogType", DIALOG_NONE);

            BeaconLog.logVerbose(TAG, "speakerDownloadCheck", "onCreate appName (" + appName + ")  packageName  (" + packageName + ")  googleMarket  (" + useMarket + ") dialog type(1:install 2:launch): " + dialogType);
            // With no package name there is nothing to open or launch, and DIALOG_NONE names no
            // dialog, so the activity ends here. The return also skips the window flag below.
            if(packageName == null || dialogType == DIALOG_NONE) {
                finish();
                return;
            }

            if (dialogType == DIALOG_INSTALL) {
                showInstallDialog();
            } else if (dialogType == DIALOG_LAUNCH){
                showLaunchDialog();
            }

            // FLAG_DISMISS_KEYGUARD lets this window appear over a non-secure keyguard. It is
            // added only on the path where a dialog was requested.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            BeaconLog.logErrorMessage(TAG, "speakerDownloadCheck", "ERROR - missed Intent data");
            // A null intent ends the activity without any dialog.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        BeaconLog.logErrorMessage(TAG, "speakerDownloadCheck", "onDestroy");
        // The dialog goes with the activity, also when back finished it without a dismiss.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
