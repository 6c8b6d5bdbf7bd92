/*
 * Replays an intercepted click: run unpacks the state array (listener, clicked View, JoinPoint, in
 * that fixed order), passes it to ControlView.ControlViewClickListener.onClick, and returns null.
 */
package com.valtarel.tracker.debug.ui;

import android.view.View;

import org.aspectj.runtime.internal.AroundClosure;

public class ViewClickAspectRunner extends AroundClosure
{
    public ViewClickAspectRunner(Object[] args)
    {
        super(args);
    }

    @Override
    public Object run(Object[] args) 
    {
        Object[] state = this.state;
		ControlView.ControlViewClickListener.onClick(((ControlView.ControlViewClickListener)state[0]),((View)state[1]),((org.aspectj.lang.JoinPoint)state[2]));
        return null;
    }
}
