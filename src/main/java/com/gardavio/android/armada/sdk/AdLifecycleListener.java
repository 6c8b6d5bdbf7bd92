/*
 * Listener that is told to mute or unmute an ad and when the ad closes.
 */
package com.gardavio.android.armada.sdk;

public interface AdLifecycleListener
{
	void setMuted( boolean flag );
	void onAdClosed();
}
