/*
 * Supplies the current time in milliseconds from a TimeProvider created on first use, falling back
 * to System.currentTimeMillis when the provider yields null.
 */
package com.gardavio.android.armada.utility;

import com.gardavio.android.armada.TimeProvider;

public final class TimeUtils
{
	public static final TimeUtils INSTANCE = new TimeUtils();


	private TimeUtils()
	{
	}
	public static final long getTimeMillis() {
		TimeProvider provider = INSTANCE.getClock();
		Long timestamp = provider == null ? null : provider.currentTimeMillis();
		return timestamp == null ? System.currentTimeMillis() : timestamp;
	}

	private TimeProvider getClock()
	{
		if( clock==null ) {
			clock = new TimeProvider();
		}
		return clock;
	}

	private static TimeProvider clock = null;
}
