package com.samsung.android.beaconmanager.easyconnect.util;

import android.os.Bundle;

/**
 * Results of the sign-in account service: ready, the access token (user_id, login_id), the auth
 * code (authcode), a failure, and the service going away.
 */
public interface AccountCallback {
    void onConnected();

    void onTokenResult(boolean success, Bundle result);

    void onAccountResult(boolean success, Bundle result);

    void onFailure(String reason);

    void onAccountServiceDisconnected();
}
