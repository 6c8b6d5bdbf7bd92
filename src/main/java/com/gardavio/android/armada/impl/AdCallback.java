package com.gardavio.android.armada.impl;

/**
 * Marker type with no methods; implementers only declare the role.
 */
public interface AdCallback
{
}
