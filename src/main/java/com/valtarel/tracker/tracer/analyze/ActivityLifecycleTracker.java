/*
 * Bridges ActivityTracker callbacks to an ActivityListener. On construction it registers itself
 * with the tracker and creates a DataAnalyzeImpl as the listener. Resume and pause become onShow
 * and onHide at once. Callers holding a weak activity reference use scheduleActivityShow for a
 * delayed onEnter and notifyActivityLeave for an immediate onLeave.
 */
package com.valtarel.tracker.tracer.analyze;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.tracing.click.ActivityTracker;

import java.lang.ref.WeakReference;

public class ActivityLifecycleTracker implements ActivityTracker.Listener 
{
	private ActivityTracker lifecycleManager;
	private ActivityListener listener;
	private Handler handler;

	public void scheduleActivityShow(@NonNull WeakReference<Activity> reference) 
	{
		Activity activity = reference.get();
		if (listener != null && activity != null) {
            // onEnter runs 200 ms later. The lambda holds the activity strongly until then, and a
            // reference that is already cleared skips the post.
            handler.postDelayed(() -> listener.onEnter(activity), 200);
        }
	}
	
	@Override
    public void onActivityResumed(Activity activity) {
        if (listener != null) {
            listener.onShow(activity);
        }
	}
	
	@Override
    public void onActivityStarted(Activity activity) {
	}
	
	@Override
    public void onActivityStopped(Activity activity) {
	}
	
	@Override
    public void onActivityPaused(Activity activity) {
		if (listener != null) {
            listener.onHide(activity);
        } 
	}
	
	@Override
    public void onActivityDestroyed(Activity activity) {
	}
	
	public ActivityLifecycleTracker(ActivityTracker lifecycleManager)
	{
		this.lifecycleManager = lifecycleManager;
		this.lifecycleManager.addListener(this);
		this.listener = new DataAnalyzeImpl();
		// Bound to the main looper, so delayed onEnter calls run on the UI thread whatever thread
		// schedules them.
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	public void notifyActivityLeave(@NonNull WeakReference<Activity> param) 
	{
		Activity arg = param.get();
		if (listener != null && arg != null) {
            listener.onLeave(arg);
        } 
	}
}
