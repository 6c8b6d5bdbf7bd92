/*
 * Interstitial ad strategy; subclasses implement show for a context and scene string, returning a
 * boolean.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;

public abstract class InterstitialAdHandler extends AdStrategy
{
	public InterstitialAdHandler()
	{
		super();
	}

	public abstract boolean show( Context context, String scene );
}
