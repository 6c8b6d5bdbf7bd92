/*
 * Implements Application.ActivityLifecycleCallbacks so it can be registered with an Application.
 * Each of its seven lifecycle callbacks has an empty body, so activity events pass through it
 * without effect.
 */
package com.gardavio.android.armada.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ActivityWatcher implements Application.ActivityLifecycleCallbacks
{
	@Override
	public void onActivityCreated( Activity activity, Bundle savedInstanceState )
	{
	}

	@Override
	public void onActivityStarted( Activity activity )
	{
	}

	@Override
	public void onActivityResumed( Activity activity )
	{
	}

	@Override
	public void onActivityPaused( Activity activity )
	{
	}

	@Override
	public void onActivityStopped( Activity activity )
	{
	}

	@Override
	public void onActivitySaveInstanceState( Activity activity, Bundle outState )
	{
	}

	@Override
	public void onActivityDestroyed( Activity activity )
	{
	}

	public final boolean shouldShowAd( int adFlag )
	{
		throw null;
	}
}
