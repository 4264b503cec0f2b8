/*
 * Activity that tells the user a TV registration failed, reading the TV from the "DEVICE" extra
 * and a result code from "REASON". getFailMessage turns these into text, and showDialog builds a
 * single AlertDialog whose OK button and cancel both go to a TvRegisterFailClickListener.
 */
package com.samsung.android.beaconmanager.tvmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.samsung.android.beaconmanager.R;
import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.library.beaconmanager.Tv;

public class TvRegisterFailDialog extends Activity {
    static final String TAG = "TvRegisterFailDialog";

    private Tv tv = null;
    /**
     * Result code compared with TvRegisterAction's constants; 1 is used when the extra is absent.
     */
    private int reason = 1;
    private Context context;

    // the Android dialog for a failed TV registration
    private Dialog dialog = null;

    /**
     * A null TV or a null model name falls back to the default model name. A full list gives a
     * message without the model name, rejected and denied share one message, and any other code,
     * known or not, gives the generic failure text.
     */
    private String getFailMessage(Tv tv, int reason) {
        String modelName;
        if (tv != null) {
            if (tv.getModelName() != null) {
                modelName = tv.getModelName();
            } else {
                modelName = context.getString(R.string.setup_default_model_name);
            }
        } else {
            modelName = context.getString(R.string.setup_default_model_name);
        }

        String failMessage;
        if (reason == TvRegisterAction.RESULT_LIST_FULL) {
            failMessage = context.getString(R.string.register_max);
        } else if ((reason == TvRegisterAction.RESULT_REJECTED) || (reason == TvRegisterAction.RESULT_DENIED)) {
            failMessage = context.getString( R.string.register_rejected , modelName);
        } else {
            failMessage = context.getString( R.string.failed_register , modelName);
        }
        return failMessage;
    }

    private void showDialog() {
        if (dialog == null) {
            // Created only once, so the message stays fixed to the values read in onCreate.
            dialog = new AlertDialog.Builder( context ).setMessage( getFailMessage(tv, reason) )
                    .setPositiveButton(R.string.ok , new TvRegisterFailClickListener(this) )
                    .setOnCancelListener(new TvRegisterFailClickListener(this)).create();
        }

        if ( !dialog.isShowing() ) {
            dialog.show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        BeaconLog.logVerbose(TAG, "onConfigurationChanged", "newConfing.orientation: " + newConfig.orientation);
        showDialog();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BeaconLog.logVerbose(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);

        context = this;

        Intent intent = getIntent();
        if (intent != null) {
            // A missing DEVICE extra leaves tv null, and the message then uses the default model
            // name.
            tv = intent.getParcelableExtra("DEVICE");
            reason = intent.getIntExtra("REASON", 1);
            showDialog();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            BeaconLog.logErrorMessage(TAG, "onCreate", "ERROR - missed Intent data");
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        BeaconLog.logErrorMessage(TAG, "onDestroy", "--");
        super.onDestroy();
    }
}
