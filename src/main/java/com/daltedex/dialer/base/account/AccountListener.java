/*
 * AccountManager.logout delivers onStatusChanged; onLogout fires only through notifyLogout.
 */
package com.daltedex.dialer.base.account;

public abstract class AccountListener {
    public abstract void onLogout();

    public abstract void onStatusChanged(int status);
}
