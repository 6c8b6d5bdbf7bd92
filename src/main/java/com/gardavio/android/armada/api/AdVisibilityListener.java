/*
 * Receives a flag that is true when the ad becomes visible and false when it is hidden.
 */
package com.gardavio.android.armada.api;

public interface AdVisibilityListener {

    void onVisibilityChanged(boolean isVisible);

}
