/*
 * Activity that asks the user to register a TV, naming its model from the "Tv" parcelable extra or
 * from a default string. onCreate alerts the user with the notification sound or a vibration,
 * depending on ringer mode. It then inflates the message view, shows an AlertDialog with register
 * and cancel buttons, and listens on the local broadcast manager for TV_REGISTER_COMPLETE. The
 * dialog is built once and reused, so a configuration change only shows it again if it is hidden.
 * Button, dismiss and completion handling belong to the listener objects that receive this
 * activity.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.library.beaconmanager.Tv;

/**
 * TV Control dialog activity
 */
public class TvRegisterDialog extends Activity {
    static final String TAG = "TvRegisterDialog";

    Tv tv = null;
    Context context;

    // the Android dialog for registering TV
    private Dialog dialog = null;
    /**
     * Inflated in onCreate and passed to the builder as the dialog view, so it must be set before
     * showDialog first runs.
     */
    private View contentView;
    private TextView messageView;
    private String modelName;
    private BroadcastReceiver registerCompleteReceiver;

    private void showDialog() {
        // Built once on the first call. The negative button has no listener, so cancel just closes
        // the dialog, and then the dismiss listener runs as for any dismissal.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context).setTitle(R.string.dialog_tv_control_title).setView(contentView)
                    .setPositiveButton(R.string.register, new RegisterDialogClickListener(this))
                    .setNegativeButton(R.string.cancel, null).setOnDismissListener(new TvRegisterDialogDismissListener(this)).create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    private void alertUser() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        // Silent mode gets neither sound nor vibration; the window flags below apply in every
        // mode.
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            Uri notification = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
            // getRingtone can return null, for example when no notification sound is set, and that
            // case is skipped.
            if (ring != null) {
                ring.play();
            }
        } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(500); // vibrate 500ms
            }
        }

        // Turns the screen on and dismisses the keyguard so the dialog can be seen on a locked
        // phone.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BeaconLog.logVerbose(TAG, "onConfigurationChanged", "newConfing.orientation: " + newConfig.orientation);
        showDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BeaconLog.logVerbose(TAG, "onCreate", "");

        // The activity itself is the dialog's context, so the dialog belongs to this window.
        context = this;

        alertUser();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.activity_register , null);
        messageView = (TextView)contentView.findViewById(R.id.mesage);

        Intent intent = getIntent();
        if (intent != null) {
            tv = intent.getParcelableExtra("Tv");
            // A missing TV still shows the dialog, with the default model name.
            if (tv == null) {
                BeaconLog.logErrorMessage(TAG, "onCreate", "mTv is null");
                modelName = getString(R.string.setup_default_model_name);
            } else {
                modelName = tv.getModelName();
            }

            if (messageView != null) {
                messageView.setText(getString(R.string.dialog_tv_control_message, modelName));
            }
            showDialog();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            BeaconLog.logErrorMessage(TAG, "onCreate", "ERROR - missed Intent data");
            finish();
        }
        // Registered even after finish(), so that the unregister call in onDestroy always has a
        // matching registration.
        registerCompleteReceiver = new RegisterCompleteReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver( registerCompleteReceiver , new IntentFilter("com.samsung.android.beaconmanager.tvmanager.TV_REGISTER_COMPLETE") );
    }

    @Override
    protected void onDestroy() {
        BeaconLog.logErrorMessage(TAG, "onDestroy", "--");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registerCompleteReceiver);
        super.onDestroy();
    }
}
