/*
 * Replays an intercepted start-activity call: run unpacks the state array (aspect, Context,
 * Intent, JoinPoint, in that fixed order), passes it to DebugActivityAspect.onStartActivity, and
 * returns null.
 */
package com.valtarel.tracker.debug.ui;

import android.content.Context;
import android.content.Intent;

import org.aspectj.runtime.internal.AroundClosure;

public class StartActivityAspect extends AroundClosure
{
    public StartActivityAspect(Object[] args)
    {
        super(args);
    }

    @Override
    public Object run(Object[] args) 
    {
        Object[] state = this.state;
		DebugActivityAspect.onStartActivity(((DebugActivityAspect)state[0]),((Context)state[1]),((Intent)state[2]),((org.aspectj.lang.JoinPoint)state[3]));
        return null;
    }
}
