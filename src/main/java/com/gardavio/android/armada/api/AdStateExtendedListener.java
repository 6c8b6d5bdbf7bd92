/*
 * Extends AdStateListener with a click notification.
 */
package com.gardavio.android.armada.api;

public interface AdStateExtendedListener extends AdStateListener {
    void onAdClicked();
}
