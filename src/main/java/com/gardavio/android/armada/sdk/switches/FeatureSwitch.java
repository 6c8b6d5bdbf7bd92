/*
 * Returns true only when ArmadaManager's shouldFallback allows switch 3067 and reserved heap
 * exceeds 90% of the maximum heap; any error gives false.
 */
package com.gardavio.android.armada.sdk.switches;

import com.gardavio.android.armada.sdk.ArmadaManager;

public final class FeatureSwitch
{
	public static final FeatureSwitch INSTANCE = new FeatureSwitch();

	private static final int switchId = 3067;
	private static double memoryThreshold = (90d / 100);

	private FeatureSwitch()
	{
	}

	public final boolean isEnabled()
	{
		if (!ArmadaManager.Companion.getInstance().shouldFallback(switchId, false)) {
			return false;
		}

		try {
			Runtime runtime = Runtime.getRuntime();
			// Example: 470 MB reserved of a 512 MB maximum gives about 0.918, which is above 0.9.
			double usage = (double) runtime.totalMemory() / runtime.maxMemory();
			return usage > memoryThreshold;
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return false;
	}
}
