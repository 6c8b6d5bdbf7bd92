package com.daltedex.literaturemodule.permission;

import android.app.Activity;

/**
 * Interface for request permission method
 */
public interface ActivityPermissionRequest {
    /**
     * Receives the Activity that hosts the request and its result.
     */
    void request(Activity activity);
}
