/*
 * Lazily created singleton of a usage tracker whose public static fields hold the application, SDK
 * name and event tracker. trackUsage forwards each event to eventTracker under one fixed category
 * and drops it while no tracker is set. The inner receiver turns screen broadcasts into pause and
 * resume calls on every UsageTimer.
 */
package com.gardavio.metis;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardavio.metis.timer.UsageTimer;
import com.gardavio.metis.util.Logger;
import com.gardavio.metis.util.MetisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Metis
{
	public static Application application;
	public static String sdkName;
	public static EventTracker eventTracker;
	/**
	 * Volatile so the double-checked getInstance never hands out a reference to a partly built
	 * object.
	 */
	private static volatile Metis instance;
	private static final String TAG = Metis.class.getSimpleName();

	private List<String> ignoredActivities;

	private Metis()
	{
		// Class names of ad activities, filled once per instance in this constructor.
		ignoredActivities = new ArrayList<>();
		ignoredActivities.add("com.facebook.ads.AudienceNetworkActivity");
		ignoredActivities.add("com.unity3d.services.ads.adunit.AdUnitActivity");
		ignoredActivities.add("com.google.android.gms.ads.AdActivity");
		ignoredActivities.add("com.mopub.mobileads.MraidActivity");
		ignoredActivities.add("com.mopub.mobileads.MoPubActivity");
		ignoredActivities.add("com.applovin.adview.AppLovinInterstitialActivity");
	}

	public static Metis getInstance()
	{
		if( instance == null ) {
			synchronized( Metis.class ) {
				if( instance == null ) {
					instance = new Metis();
				}
			}
		}
		return instance;
	}

	public void trackUsage(String eventName, Map<String, Object> params)
	{
		if (eventTracker != null) {
			eventTracker.logEvent("usage_pgd_metis", eventName, params);
		}
	}

	class ScreenStateReceiver extends BroadcastReceiver
	{
		private String lastAction   = null;
		@Override
		public void onReceive(Context context, Intent intent) {
			lastAction = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
				Logger.log(TAG, "ACTION_SCREEN_ON //////");
				// Screen on alone resumes the timers only when MetisUtil does not report the
				// device as secure; otherwise they stay paused until ACTION_USER_PRESENT.
				if( !MetisUtil.isDeviceSecure(context) ) {
					UsageTimer.setScreenState( false ); // 非锁屏
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
				UsageTimer.setScreenState( true ); // 锁屏
			} else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
				Logger.log(TAG, "ACTION_USER_PRESENT //////");
				UsageTimer.setScreenState( false ); // 非锁屏
			}

		}
	}
}
