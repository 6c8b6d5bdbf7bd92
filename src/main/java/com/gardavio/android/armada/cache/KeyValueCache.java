/*
 * A string cache keyed by string, with put, get and remove by key.
 */
package com.gardavio.android.armada.cache;

public interface KeyValueCache
{
	void put( String key, String value );
	String get( String key );
	void remove( String key );
}
