/*
 * Static entry points that forward page and popup events to the shared DataCollectImpl collector,
 * through its notification-click and popup-click handlers. Each method does nothing unless the
 * Tracer has an instance and the caller runs on the main looper. Calls from other threads are
 * dropped silently rather than posted to the main thread.
 */
package com.cloud.autotrack.tracer;

import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.cloud.autotrack.tracer.collect.DataCollectImpl;

public class TrackFacade {
    @MainThread
    public static void trackPageEvent(@Nullable String pageName, @Nullable String alias, boolean enterResult) {
        if (!Tracer.isInitialized()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        DataCollectImpl.Companion.getInstance().onNotificationClick(pageName, alias, enterResult);
    }

    @MainThread
    public static void trackPageEventSimple(@Nullable String category, @Nullable String miningName) {
        if (!Tracer.isInitialized()) {
            return;
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return;
        }
        DataCollectImpl.Companion.getInstance().onPopupClick(category, miningName);
    }
}
