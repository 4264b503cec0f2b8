/*
 * Dispatches TV-control messages for a TvControlManager by their what code, taking a Tv or a
 * String from msg.obj and int flags from arg1 and arg2. Codes 1 to 4 and 7 act only when the
 * manager's mTvRegisterControl is set. Codes 4 and 7 also need the static
 * TvControlManager.mContext, which they use for toasts. Codes 5 and 6 hand off to static
 * TvControlManager methods without these checks. As a Handler.Callback it returns true for every
 * message, so the wrapping Handler's own handleMessage never runs.
 */
package com.samsung.android.beaconmanager;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.samsung.android.beaconmanager.util.BeaconLog;
import com.samsung.android.library.beaconmanager.Tv;

final class TvControlHandler implements Handler.Callback {

    final TvControlManager tvManager;

    TvControlHandler(TvControlManager tvControlManager){
        tvManager = tvControlManager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        BeaconLog.logDebug("TvControlManager", "ControlTvHandler ", "handleMessage :"+msg.what);

        switch (msg.what) {
            case 1:{
                // msg.obj must be a Tv for codes 1 to 3, and a String for codes 4, 6 and 7.
                if (tvManager.mTvRegisterControl != null) {
                    TvControlManager.handleTvMessage(tvManager, (Tv) msg.obj);
                }
                break;
            }

            case 2:{
                BeaconLog.logInfo("TvControlManager", "MSG_REGISTER_TV_ACTION", "");

                if (tvManager.mTvRegisterControl != null) {
                    Tv tvInfo = (Tv) msg.obj;
                    // arg1 and arg2 carry the two int flags passed to requestRegister, in that
                    // order.
                    int askPinNumber = msg.arg1;
                    int showNewUI = msg.arg2;

                    tvManager.mTvRegisterControl.requestRegister(tvInfo, askPinNumber, showNewUI);
                }
                break;
            }

            case 3:{
                if (tvManager.mTvRegisterControl != null) {
                    Tv tvInfo = (Tv) msg.obj;
                    tvManager.mTvRegisterControl.register(tvInfo.getBleMac(), tvInfo.getModelName());
                }
                break;
            }

            case 4:{
                if (tvManager.mTvRegisterControl != null) {
                    if (TvControlManager.mContext != null) {
                        BeaconLog.logInfo("TvControlManager", "MSG_UNREGISTER_TV_ACTION", "");

                        String name = (String) msg.obj;
                        // A non-null result from unregister triggers the fixed toast; null shows
                        // nothing.
                        String name2 = tvManager.mTvRegisterControl.unregister(name);

                        if (name2 != null ){
                            Toast.makeText(TvControlManager.mContext, R.string.do_deregister, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            }

            case 5: {
                BeaconLog.logInfo("TvControlManager", "MSG_TV_DISCOVERY_CHECK", "");
                // Unlike codes 1 to 4, this runs whether or not mTvRegisterControl is set.
                TvControlManager.checkDiscoveryOption(tvManager);
                break;
            }

            case 6:{
                String name = (String) msg.obj;
                TvControlManager.unregisterTv(tvManager, name);
                break;
            }

            case 7: {
                if (tvManager.mTvRegisterControl != null) {
                    if (TvControlManager.mContext != null) {
                        BeaconLog.logInfo("TvControlManager", "MSG_UNREGISTER_WITH_TYPE", "");
                        String name = (String) msg.obj;
                        String name2 = tvManager.mTvRegisterControl.unregister(name);

                        if (name2 != null){
                            // arg1 equal to 2 suppresses the toast; any other value shows it with
                            // the name returned by unregister formatted into the message.
                            if (msg.arg1 != 2){
                                Toast.makeText(TvControlManager.mContext, TvControlManager.mContext.getString(R.string.unregister_mydevice, name2), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
        return true;
    }
}
