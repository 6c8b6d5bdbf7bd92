package com.gardavio.android.armada.impl;

import android.content.Context;

public interface AdNetworkAdapter
{
	String getName();

	String getVersion();

	/**
	 * Whether the network can run in this context, separate from its initialization state.
	 */
	boolean isSupported( Context context );

	boolean isInitialized();

	/**
	 * Starts the network's SDK; CacheLoaderRegistry calls it once per adapter type.
	 */
	void init( Context context );
}
