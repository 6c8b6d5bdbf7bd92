/*
 * Keeps two elapsed-time totals per timer and lets screen events pause every timer at once. Each
 * pause change first charges the time since lastTimestamp to a total under the old state, then
 * switches.
 */
package com.gardavio.metis.timer;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class UsageTimer
{
	private static ArrayList<UsageTimer> instances = new ArrayList<>();
	private boolean paused;
	private boolean active;
	private int depth;

	boolean foreground;

	private long foregroundMillis;
	private long backgroundMillis;
	private long lastTimestamp;

	private void setPaused( boolean pause )
	{
		accumulateTime();
		if( paused != pause ) {
			paused = pause;
		}
	}

	public static void setScreenState(boolean isPaused)
	{
		for( UsageTimer timer : getInstances() ) {
			if( timer != null ) {
				timer.setPaused(isPaused);
			}
		}
	}

	private static List<UsageTimer> getInstances()
	{
		// The loop runs over this copy, so the list may change meanwhile without a
		// ConcurrentModificationException.
		return new ArrayList<>( instances );
	}

	private void accumulateTime()
	{
		// Example: active, not paused, foreground false, depth 2 and 5,000 ms since the last call
		// adds 5,000 to foregroundMillis; depth 0 adds it to backgroundMillis.
		if( !foreground && active && !paused & depth > 0 ) {
			foregroundMillis += SystemClock.elapsedRealtime() - lastTimestamp;
		} else if( !foreground && active && !paused & depth == 0 ) {
			backgroundMillis += SystemClock.elapsedRealtime() - lastTimestamp;
		}
		// Moves on even when nothing was charged, so a paused stretch is never counted later.
		lastTimestamp = SystemClock.elapsedRealtime();
	}
}
