/*
 * Static shortcuts onto the AccountManager singleton, whose first use loads the token and platform
 * from preferences. The getters read its fields directly, without locking. login stores the
 * platform and then the token; logout clears the platform, stores the given token and then
 * notifies listeners of the status.
 */
package com.daltedex.dialer.base.account;

import android.content.Context;

import androidx.annotation.NonNull;

public class Account2 {

    public static String getToken() {
        return AccountManager.getInstance().token;
    }

    public static String getPlatform() {
        return AccountManager.getInstance().platform;
    }

    public static boolean isLoggedIn() {
        return AccountManager.getInstance().loggedIn;
    }

    public static void addListener(@NonNull AccountListener l) {
        AccountManager.getInstance().addListener(l);
    }

    public static void removeListener(AccountListener l) {
        AccountManager.getInstance().removeListener(l);
    }

    public static void login(Context context, String token, String platform) {
        AccountManager.getInstance().login(context, token, platform);
    }

    public static void logout(Context context, String token, int status) {
        AccountManager.getInstance().logout(context, token, status);
    }
}
