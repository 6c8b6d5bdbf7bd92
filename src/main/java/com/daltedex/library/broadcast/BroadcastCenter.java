/*
 * Wraps LocalBroadcastManager in a process-wide singleton that builds and sends in-app broadcasts
 * and tracks registered receivers. init must run first. Until then the manager is null, extras are
 * dropped with a warning, and list-based register and unregister calls return early. Sending works
 * builder-style on one shared pending intent: setAction and the put methods fill it, and send
 * dispatches it and then clears the action, intent and data. Because every sender shares that
 * state, the builder methods are synchronized on the instance. Receivers are registered per action
 * list and remembered only through weak references.
 */
package com.daltedex.library.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daltedex.library.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BroadcastCenter {

    /**
     * Action of the broadcast being built. send also uses it as the extra key under which
     * bundleData is stored.
     */
    private String action;
    private BundleData bundleData;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Pending intent shared by the builder calls. It is null after each successful send until
     * ensureIntent recreates it.
     */
    private Intent intent;
    /**
     * Weak references to registered receivers, with one entry added per registration. Registering
     * the same receiver twice therefore leaves two entries.
     */
    private CopyOnWriteArrayList<WeakReference<BroadcastReceiver>> receivers = new CopyOnWriteArrayList<>();

    /**
     * Per-action bundle store. init creates it, and unregisterReceiver removes the entry for each
     * action passed to it.
     */
    private static ConcurrentHashMap<String, BundleData> pendingBundles;

    /**
     * Initialization-on-demand holder: the JVM creates the instance on the first getInstance call,
     * thread-safely and without explicit locking.
     */
    private static class BroadcastCenterHolder {
        private static final BroadcastCenter instance = new BroadcastCenter();
    }

    /**
     * Creates the pending intent lazily, but only after init. Callers must recheck intent for
     * null, because it stays null before init.
     */
    private void ensureIntent() {
        if (localBroadcastManager == null) {
            Logger.warn("localBroadcastManager is null, is the BroadcastCenter inited?");
            return;
        }

        if (intent == null) {
            Logger.info("intent is not created");
        }

        if (intent == null) {
            intent = new Intent();
            Logger.info("intent created with action");
        }
    }

    public static final BroadcastCenter getInstance() {
        return BroadcastCenterHolder.instance;
    }

    /**
     * 重复调用时返回 false
     */
    public boolean init(Context context) {
        // Returns false on a second call, leaving existing state untouched, and also on a null
        // context. A successful call replaces the receiver list, which discards any weak
        // references recorded earlier.
        Logger.info("init | Enter");
        if (localBroadcastManager != null) {
            Logger.warn("init | localBroadcastManager is null");
            return false;
        }
        if (context == null) {
            Logger.warn("init | context is null");
            return false;
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        pendingBundles = new ConcurrentHashMap<>(50);
        receivers = new CopyOnWriteArrayList<>();
        Logger.info("init | Leave");
        return true;
    }

    private BroadcastCenter() {
    }

    public synchronized BroadcastCenter setAction(String action) {
        this.action = action;
        return this;
    }

    public synchronized BroadcastCenter putExtras(Bundle bundle) {
        ensureIntent();
        if (intent == null) {
            Logger.warn("intent create failed");
            return this;
        }
        intent.putExtras(bundle);
        return this;
    }

    public synchronized BroadcastCenter putParcelableExtra(String key, Parcelable data) {
        ensureIntent();
        if (intent == null) {
            Logger.warn("intent create failed");
            return this;
        }
        intent.putExtra(key, data);
        return this;
    }

    public synchronized BroadcastCenter putIntExtra(String key, int data) {
        ensureIntent();
        if (intent == null) {
            Logger.warn("intent create failed");
            return this;
        }
        intent.putExtra(key, data);
        return this;
    }


    /**
     * Removes stored bundles for the given actions, then unregisters the receiver from the manager
     * with any exception swallowed. Finally it drops every weak reference that points at this
     * receiver.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, @NonNull List<String> actions) {
        if (receiver == null || localBroadcastManager == null) {
            Logger.warn("unregisterReceiver | param is null or localBroadcastManager is null");
            return;
        }

        if (actions != null) {
            for (String action : actions) {
                pendingBundles.remove(action);
            }
        }
        try {
            localBroadcastManager.unregisterReceiver(receiver);
        } catch (Exception ignored) {

        }
        // Iterating a CopyOnWriteArrayList walks a snapshot, so removing entries inside the loop
        // is allowed. Receivers are matched by identity.
        for (WeakReference<BroadcastReceiver> ref : receivers) {
            if (ref != null && ref.get() != null && ref.get() == receiver) {
                receivers.remove(ref);
            }
        }
    }

    /**
     * With no actions, only the manager registration is removed, skipping the init check and the
     * bundle and weak-reference cleanup. Any exception here, including one from an uninitialised
     * manager, is swallowed.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, @NonNull String... actions) {
        if ((actions == null || actions.length <= 0)) {
            try {
                localBroadcastManager.unregisterReceiver(receiver);
            } catch (Exception ignored) {

            }
            return;
        }
        unregisterReceiver(receiver, Arrays.asList(actions));
    }

    // 发送广播后重置 intent、action 和数据
    public synchronized void send() {
        // bundleData is stored under the action name as its key; for example, action "refresh"
        // puts it under extra key "refresh".
        ensureIntent();
        if (bundleData != null) {
            intent.putExtra(action, bundleData);
            Logger.info("intent created with data");
        }

        if (intent == null) {
            Logger.warn("intent create failed");
            return;
        }
        // A null action returns without clearing state, so extras already put stay on the intent
        // for the next send.
        if (action == null) {
            Logger.warn("action is null!!!");
            return;
        }
        intent.setAction(action);
        localBroadcastManager.sendBroadcast(intent);
        Logger.info("broadcast | sendBroadcast finished");
        // Clearing state here makes the next builder chain start from a fresh intent.
        intent = null;
        action = null;
        bundleData = null;
    }

    /**
     * All actions go into one IntentFilter, so the receiver gets any of them. The weak reference
     * is recorded only after registration.
     */
    public void registerReceiver(BroadcastReceiver receiver, List<String> actions) {
        if (receiver == null || actions == null || localBroadcastManager == null) {
            Logger.warn("registerReceiver | param is null or localBroadcastManager is null");
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        if (actions != null) {
            for (String action : actions) {
                intentFilter.addAction(action);
            }
        }
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        receivers.add(new WeakReference<>(receiver));

    }

    /**
     * A null or empty action list registers nothing.
     */
    public void registerReceiver(BroadcastReceiver receiver, String... actions) {
        if ((actions == null || actions.length <= 0)) {
            return;
        }
        registerReceiver(receiver, Arrays.asList(actions));
    }

}
