/*
 * Keeps the account token and platform in memory, mirrored to preferences under seattle_tp_token
 * and seattle_tp_platform, and treats a non-empty platform as logged in. A lazily created
 * singleton loads both once; reload reads them again. A changed token is also passed to
 * wwkk.setAuthToken and announced by broadcast when a Context is given. Listeners sit in a
 * copy-on-write list and are called synchronously on the caller's thread.
 */
package com.daltedex.dialer.base.account;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.daltedex.dialer.base.pref.PrefEssentialUtil;
import com.dorvitec.business.wwkk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed
     * instance.
     */
    private static volatile AccountManager instance;
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Package-private and unguarded; concurrent readers may see a token and a platform from
     * different updates.
     */
    String token;
    String platform;
    boolean loggedIn;

    private AccountManager() {
        loadToken();
        loadPlatform();
    }

    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    private void loadPlatform() {
        platform = PrefEssentialUtil.getKeyString("seattle_tp_platform", "");
        loggedIn = !TextUtils.isEmpty(platform);
    }


    private void loadToken() {
        token = PrefEssentialUtil.getKeyString("seattle_tp_token", "");
    }

    void reload() {
        loadToken();
        loadPlatform();
    }

    public synchronized void notifyLogout() {
        for (AccountListener listener : listeners) {
            listener.onLogout();
        }
    }

    public synchronized void notifyStatus(int status) {
        for (AccountListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }

    public void setToken(Context context, String token) {
        // The preference is written even when the token is unchanged, but the auth token push and
        // the broadcast happen only on a change; a null context skips only the broadcast.
        boolean changed = !TextUtils.equals(this.token, token);
        this.token = token;
        PrefEssentialUtil.setKey("seattle_tp_token", token);
        if (changed) {
            wwkk.setAuthToken(token);
            if (context != null)
                context.sendBroadcast(new Intent("com.daltedex.dialer.base.account.token"));
        }
    }

    /**
     * After activation the store takes the activation token as the account token; the nid is kept
     * by the activation store itself, so only the token is written here.
     */
    public void updateAccount(String token, String nid) {
        // A null or empty token is ignored, nid is unused, and the null context means no broadcast
        // is sent.
        if (!TextUtils.isEmpty(token)) setToken(null, token);
    }

    public synchronized void addListener(AccountListener l) {
        if (l != null) listeners.add(l);
    }

    public synchronized void removeListener(AccountListener l) {
        if (l != null) listeners.remove(l);
    }

    public void setPlatform(String platform) {
        this.platform = platform;
        PrefEssentialUtil.setKey("seattle_tp_platform", platform);
        loggedIn = !TextUtils.isEmpty(this.platform);
    }

    void login(Context context, String token, String platform) {
        setPlatform(platform);
        setToken(context, token);
    }

    /**
     * The platform is cleared first, so loggedIn is already false when listeners receive the
     * status.
     */
    void logout(Context context, String token, int status) {
        setPlatform("");
        setToken(context, token);
        notifyStatus(status);
    }
}
