package com.gardavio.android.armada.impl;

import android.view.View;

/**
 * Wraps an ad view with a readiness flag and a destroy step that releases it.
 */
public interface AdContainer
{
	View getView();

	boolean isReady();

	/** Puts the ad into the view (loads its picture). */
	void render();
}
