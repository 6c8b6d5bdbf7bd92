/*
 * AspectJ around-advice closure whose run unpacks its captured state and calls
 * LoadImpl.launchIntentBody, so the advised intent launch goes ahead.
 */
package com.gardavio.android.armada.impl;

import android.content.Context;
import android.content.Intent;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class LoadImplInvocation extends AroundClosure
{
	public LoadImplInvocation( Object[] state )
	{
		super( state );
	}

	@Override
	public Object run( Object[] args )
	{
		Object[] state = this.state;
		// state must hold LoadImpl, Context, Intent and JoinPoint in that order, or these casts
		// throw.
		LoadImpl.launchIntentBody( (LoadImpl) state[0], (Context) state[1], (Intent) state[2], (JoinPoint) state[3] );
		return null;
	}
}
