/*
 * Static entry points that pass a message or an ad event to the TraceRecorder singleton. They act
 * only after Tracer is initialised and only on the main looper; any other call is dropped without
 * notice.
 */
package com.valtarel.tracker.tracer;

import android.os.Looper;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.valtarel.tracker.tracer.event.TraceRecorder;
import com.fenreto.i.Pas;

public class TracerFacade
{
    @MainThread
    public static void logMessage(String event) {
        if (Tracer.isInitialized() && Looper.myLooper() == Looper.getMainLooper()) {
            TraceRecorder.factory.getInstance().recordMessage(event);
        }
    }

    @MainThread
    public static void logAdEvent(Pas.Ad pas, String adId, @Nullable String elementKind, @Nullable String elementName) {
        if (Tracer.isInitialized() && Looper.myLooper() == Looper.getMainLooper()) {
            TraceRecorder.factory.getInstance().recordAd(pas, adId, elementKind, elementName, null);
        }
    }
}
