/*
 * Process-wide tracing hub. init2 builds the single Tracer once; its constructor sets up
 * ActivityTracker, a lifecycle tracker, the process name and a debug overlay with the log module,
 * then installs ClickCatcher. Other classes reach it through getInstance, or through static
 * helpers that check isInitialized first. It also keeps launch-origin flags that getLaunchOri
 * reduces to one Ori value, plus a source page, a session timeout and the delegate given at init.
 * getListener reads instance without a null check, so init2 must run before it is called.
 */
package com.valtarel.tracker.tracer;

import app.tracing.click.ClickCatcher;

import android.app.Application;
import android.content.Context;

import app.module.log.LogModule;
import app.tracing.click.ActivityTracker;

import com.valtarel.tracker.debug.ui.DebugOverlay;
import com.valtarel.tracker.tracer.analyze.ActivityLifecycleTracker;
import com.valtarel.tracker.tracer.event.TraceRecorder;
import com.valtarel.tracker.tracer.util.Logger;
import com.valtarel.tracker.tracer.util.PreferenceStore;
import com.valtarel.tracker.tracer.util.ProcessNames;
import com.fenreto.i.Ori;

/**
 * traceManager
 */
public class Tracer 
{
    /**
     * Set only by init2. It stays null until then, which isInitialized reports and getInstance
     * turns into an exception.
     */
    public static Tracer instance;

    private boolean resumed = false;
    private boolean pushNotification = false;
    private boolean ongoingNotification = false;
    private boolean notification = false;
    private boolean outerPopup = false;
    private ActivityLifecycleTracker eventRecorder;
    private String sourcePage = null;
    private String processName;
    private static boolean debugMode;
    private Context context;
    private boolean autoStart = false;
    private TracerDelegate listener;
    /**
     * Defaults to 30 * 1000 = 30000 and is changed only through setSessionTimeout.
     */
    private long sessionTimeout = 30 * 1000;

    private Tracer(Application context, TracerDelegate listener) {
        this.context = context;
        // ActivityTracker must be initialised here, before ActivityTracker.getInstance() is passed
        // to the lifecycle tracker below.
        ActivityTracker.init(context);
        this.listener = listener;
        this.eventRecorder = new ActivityLifecycleTracker(ActivityTracker.getInstance());
        processName = ProcessNames.getProcessName(context);
        initPageVisibility();
        // taps on views whose listener weaving does not reach (lambdas) go to ClickTracer too; the woven ClickAspect tracks the rest
        ClickCatcher.install(context);
    }

    public static Tracer getInstance()
    {
        if (instance == null) 
        {
            throw new IllegalArgumentException("tracer is null, please call init()");
        }

        return instance;
    }

    public static String getProcessName() {
        // A cached name equal to "null" means an earlier lookup failed, so the name is resolved
        // again and stored. String.valueOf also gives "null" for a null field. With no instance,
        // the literal "null" is returned.
        return (instance == null) ? "null" : "null".equals(String.valueOf(instance.processName))
                ? (instance.processName = ProcessNames.getProcessName(instance.context)) : instance.processName;
    }

    public static TracerDelegate getListener() {
        return instance.listener;
    }

    private void initPageVisibility() {
        // Attaches a builder carrying the log module to the shared DebugOverlay; the overlay is
        // shown here only when autoStart is set.
        DebugOverlay window = DebugOverlay.factory.getInstance();
        DebugOverlay.Builder config = new DebugOverlay.Builder(context);
        config.addModule(LogModule.Companion.getInstance());
        window.attachConfig(config);
        if (autoStart) {
        	DebugOverlay.factory.getInstance().show();
        }
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public Ori getLaunchOri() {
        // Flags are checked in a fixed priority: ongoing notification, push, notification, outer
        // popup, resumed. For example, push and resumed both true gives PUSH_NOTIFICATION_LAUNCH,
        // and no flag set gives ICON_LAUNCH.
        if (ongoingNotification) {
            return Ori.ONGOING_NOTIFICATION_LAUNCH;
        } 
        if (pushNotification) {
            return Ori.PUSH_NOTIFICATION_LAUNCH;
        } 
        if (notification) {
            return Ori.NOTIFICATION_LAUNCH;
        } 
        if (outerPopup) {
            return Ori.OUTER_POPUP_LAUNCH;
        } 
        if (resumed) {
            return Ori.RESUME;
        } 
        return Ori.ICON_LAUNCH;
    }

    /** Where the app was launched from (same as getLaunchOri). */
    public Ori getOrigin() {
        return getLaunchOri();
    }

    public String getSourcePage() {
        return sourcePage;
    }

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public ActivityLifecycleTracker getEventRecorder() {
        return eventRecorder;
    }

    public static void init2(Application context, boolean isDebug, TracerDelegate listener) {
        Tracer.debugMode = isDebug;
        // Only the first call builds the instance, and later context and listener arguments are
        // ignored. debugMode and Logger are still updated on every call.
        if (instance == null) {
            instance = new Tracer(context, listener);
        }
        Logger.setEnabled(debugMode);
    }

    public long nextEventId() {
        // Reads the last stored id with -1 as the default and adds one, so an empty store gives 0.
        // The new value is not written back here.
        return PreferenceStore.getDefault().getLong("global_event_id", -1) + 1;
    }

    public String getSessionId() {
        return TraceRecorder.factory.getInstance().getCurrentPageName();
    }

    /**
     * Clears every origin flag and the source page and sets resumed, so getLaunchOri returns
     * RESUME until another flag is set.
     */
    public void resetLaunchState() {
        pushNotification = false;
        notification = false;
        ongoingNotification = false;
        outerPopup = false;
        sourcePage = null;
        resumed = true;
    }

    public Context getContext() {
        return context;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public void setPushNotification(boolean pushNotification) {
        this.pushNotification = pushNotification;
        // Clearing ongoingNotification matters because it outranks push in getLaunchOri, so a
        // stale ongoing flag would otherwise hide the push origin.
        this.ongoingNotification = false;
    }

    public void setSourcePage(String sourcePage) {
        this.sourcePage = sourcePage;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
