/*
 * Holds one process-wide Observable instance that keeps a context, and ties full setup to a stored
 * agreement flag. setupEnvironment, under a lock, creates the instance and runs StartupVerifier
 * once per process; getInst then returns the instance, or throws if no instance has been created
 * yet.
 */
package com.daltedex.smartdialer.model;

import android.content.Context;

import com.daltedex.library.utils.PreferenceStore;
import com.daltedex.smartdialer.NovelApplication;

import java.util.Observable;

public class ModelManager extends Observable {

    private static boolean sEnvironmentSetup;
    private volatile static ModelManager sInstance;
    private static Object initializerLock = new Object();
    private Context mAppCtx = null;

    private ModelManager(Context ctx) {
        mAppCtx = ctx;
    }

    @Deprecated
    public static Context getContext() {
        return NovelApplication.getAppContext();
    }

    public static ModelManager getInst() {
        if (sInstance == null) {
            throw new IllegalStateException("Call ModelManager.init(AppCtx) first.");
        }

        return sInstance;
    }

    /**
     * Creates the singleton instance if it does not exist yet.
     *
     * @param context the context kept by the instance
     */
    public static void initialize(Context context) {
        // Later calls keep the first instance and the context it was given.
        if (sInstance != null)
            return;

        sInstance = new ModelManager(context);
    }

    /**
     * Sets up the model part once, only after the agreement has been accepted.
     *
     * @param context the application context
     */
    public static void setupEnvironment(Context context) {
        // Returns without marking setup as done until the agreement flag is true, so a later call
        // can still complete setup.
        if (!PreferenceStore.INSTANCE.getBoolean("LAGREE_AGREEMENT", false)) {
            return;
        }

        synchronized (initializerLock) {
            if (!sEnvironmentSetup) {
                initialize(context);
                StartupVerifier.verify(context);
                sEnvironmentSetup = true;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        deleteObservers();
    }

    @Deprecated
    public Context getAppCtx() {
        return this.mAppCtx;
    }

    @Override
    public void notifyObservers() {
        // Observable notifies only when its changed flag is set, so both overrides set it first
        // and every call reaches the observers.
        setChanged();
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }
}
