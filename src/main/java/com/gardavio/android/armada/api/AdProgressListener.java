/*
 * Reports that a load has started, then a float progress value together with a placement id.
 */
package com.gardavio.android.armada.api;

public interface AdProgressListener {

    void onStart();

    void onProgress(float progress, String placementId);

}
