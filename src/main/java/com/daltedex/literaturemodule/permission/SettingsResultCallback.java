package com.daltedex.literaturemodule.permission;

/**
 * Result callback for a special permission settings request
 */
public interface SettingsResultCallback {
    /**
     * Reports the outcome of one special permission settings request.
     */
    void onGranted();
    void onDenied();
}
