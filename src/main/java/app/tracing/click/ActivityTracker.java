/*
 * Fans activity lifecycle events out to listeners through one shared instance: init hooks that
 * instance into the Application, after which start, resume, pause, stop and destroy events reach
 * each listener in the order it was added. Create and save-state events are dropped, so Listener
 * has no methods for them.
 */
package app.tracing.click;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches every activity of the application once init() has registered it, and passes the
 * lifecycle events on to its listeners.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onActivityStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivityDestroyed(Activity activity);
    }

    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private static boolean registered;

    /**
     * Copy-on-write so a listener may add or remove listeners from inside a callback; each loop
     * walks the snapshot taken when it began.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ActivityTracker() {
    }

    /**
     * Synchronized with the registered flag so concurrent calls register at most once; when the
     * application context is not an Application nothing is registered and the flag stays false, so
     * a later call tries again.
     */
    public static synchronized void init(Context context) {
        if (registered) {
            return;
        }
        Context app = context.getApplicationContext();
        if (app instanceof Application) {
            ((Application) app).registerActivityLifecycleCallbacks(INSTANCE);
            registered = true;
        }
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        // Null and already-present listeners are ignored, so each listener gets each event once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Listener l : listeners) l.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Listener l : listeners) l.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Listener l : listeners) l.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Listener l : listeners) l.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Listener l : listeners) l.onActivityDestroyed(activity);
    }
}
