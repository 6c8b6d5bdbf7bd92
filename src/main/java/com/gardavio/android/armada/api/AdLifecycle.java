/*
 * Sets the shared contract for ad objects: readiness, resume, destroy, and registration of load
 * and show callbacks.
 */
package com.gardavio.android.armada.api;

/**
 * ROOT Source API interface
 */
public interface AdLifecycle {

    boolean isReady();

    void onResume();

    void destroy();

    void addLoadCallback(LoadCallback loadCallback);

    void addShowCallback(ShowCallback showCallback);

}
