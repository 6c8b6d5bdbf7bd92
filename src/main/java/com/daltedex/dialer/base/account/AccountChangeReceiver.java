package com.daltedex.dialer.base.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Login/logout broadcasts (they may come from another process): the cached account state is read
 * again from preferences, and a logout is passed on to the account listeners.
 */
public class AccountChangeReceiver extends BroadcastReceiver {
    static final String ACTION_LOGIN = "com.daltedex.dialer.base.account.login";
    static final String ACTION_LOGOUT = "com.daltedex.dialer.base.account.logout";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!ACTION_LOGIN.equals(action) && !ACTION_LOGOUT.equals(action)) return;
        AccountManager manager = AccountManager.getInstance();
        manager.reload();
        if (ACTION_LOGOUT.equals(action)) {
            manager.notifyLogout();
        }
    }
}
