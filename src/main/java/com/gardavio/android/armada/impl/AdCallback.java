package com.gardavio.android.armada.impl;

import com.gardavio.android.armada.core.BaseAdMaterial;

import java.util.List;

/**
 * What a network's load (LoadImpl) answers to the loader that started it.
 */
public interface AdCallback
{
	/** The materials the network filled, ready to be cached. */
	void onAdLoaded( List<BaseAdMaterial> materials );

	/** No fill or an error of the network; errorCode is the network's code. */
	void onAdFailed( int errorCode, String message );
}
