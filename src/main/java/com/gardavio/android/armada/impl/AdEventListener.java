package com.gardavio.android.armada.impl;

/**
 * A loaded ad as the cache sees it: whether it may still be shown.
 */
public interface AdEventListener
{
	boolean isExpired();
}
