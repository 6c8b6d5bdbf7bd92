/*
 * Called back with the result of a load.
 */
package com.gardavio.android.armada.api;

public interface LoadCallback {

    void onLoadResult();
}
