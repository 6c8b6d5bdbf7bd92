/*
 * Banner ad strategy; subclasses implement show for a context and scene, returning a boolean.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;

public abstract class BannerAdHandler extends AdStrategy
{
	public BannerAdHandler()
	{
		super();
	}

	public abstract boolean show( Context context, String scene );
}
