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

    /**
     * Shows the rationale prompt if there is one. Returns true when there is nothing to show, false
     * while the prompt is open; when the user closes it, onClosed hears whether the permissions
     * should be requested again.
     */
    boolean onFinish(Activity activity, kotlin.jvm.functions.Function1<Boolean, kotlin.Unit> onClosed);
}
