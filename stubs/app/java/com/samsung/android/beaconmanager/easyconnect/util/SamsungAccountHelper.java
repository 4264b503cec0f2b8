/*
 * Stand-in for the client of the sign-in account service (not rebuilt). It answers from the
 * device's accounts of type com.osp.app.signin in AccountManager: the account name is the login
 * id, its user data "user_id" the user id, and the auth code is the account's auth token of type
 * "authcode", whichever TV's DUID asks (none means the service refuses). Results arrive on the
 * main thread.
 */
package com.samsung.android.beaconmanager.easyconnect.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public final class SamsungAccountHelper {
    private static final String ACCOUNT_TYPE = "com.osp.app.signin";
    private static String saAccount;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AccountCallback listener;

    public SamsungAccountHelper(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    public void setResultListener(AccountCallback listener) {
        this.listener = listener;
    }

    public void connect() {
        main.post(() -> {
            if (listener != null) {
                listener.onConnected();
            }
        });
    }

    public void disconnect() {
        main.post(() -> {
            if (listener != null) {
                listener.onAccountServiceDisconnected();
            }
        });
    }

    private static Account account(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public boolean requestAccessToken() {
        final Account account = account(context);
        if (account == null) {
            return false;
        }
        main.post(() -> {
            Bundle result = new Bundle();
            result.putString("user_id", AccountManager.get(context).getUserData(account, "user_id"));
            result.putString("login_id", account.name);
            if (listener != null) {
                listener.onTokenResult(true, result);
            }
        });
        return true;
    }

    public void requestAuthCode(final String duid) {
        final Account account = account(context);
        main.post(() -> {
            String code = account == null ? null : AccountManager.get(context).peekAuthToken(account, "authcode");
            Bundle result = new Bundle();
            result.putString("authcode", code);
            if (listener != null) {
                listener.onAccountResult(code != null, result);
            }
        });
    }

    public static boolean fetchSaAccount(Context context) {
        Account account = account(context);
        saAccount = account == null ? null : account.name;
        return account != null;
    }

    public static String getSaAccount() {
        return saAccount;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
