/*
 * A per-process singleton that records whether the current process is the main one by comparing
 * its process name with the package name. initialize must run before getInstance, or getInstance
 * throws.
 */
package com.daltedex.smartdialer.process;

import android.content.Context;

import com.daltedex.smartdialer.NovelApplication;
import com.daltedex.smartdialer.utils.ContextLocaleHelper;

public class ProcessState {
    private static ProcessState instance;

    private static Context appContext;

    private boolean mainProcess;

    /**
     * Computed at class load from NovelApplication.getAppContext(), so that context must exist
     * before this class is first touched.
     */
    public static final String packageName = NovelApplication.getAppContext().getPackageName();
    public static final String mainPackageName = packageName;
    public static final String remoteProcessName = mainPackageName + ":ctremote";

    private ProcessState() {
        String pname = ContextLocaleHelper.getProcessName(appContext);
        // Cached once here; isRemoteProcess instead looks up the process name on each call.
        mainProcess = packageName.equals(pname);
    }

    /**
     * appContext is assigned first because the constructor reads it; each call replaces the
     * instance.
     */
    public static void initialize(Context context) {
        appContext = context;
        instance = new ProcessState();
    }

    public void onStateChanged(boolean pageOnPause) {

    }

    public static void reset() {

    }

    public static ProcessState getInstance() {
        if (instance == null) {
            throw new RuntimeException("Invoke initialize first!");
        }

        return instance;
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    public boolean isRemoteProcess() {
        String pname = ContextLocaleHelper.getProcessName(appContext);
        return remoteProcessName.equals(pname);
    }

    public void onRelease() {

    }
}
