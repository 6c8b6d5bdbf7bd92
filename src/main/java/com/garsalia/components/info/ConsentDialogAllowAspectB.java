/*
 * Wraps one click on the statistics-disable confirm dialog as an AspectJ AroundClosure. The
 * constructor keeps the listener, dialog, button value and JoinPoint in state, and run passes them
 * to SendStatisticsDisableConfirmListener.traceOnClick.
 */
package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.SendStatisticsListener.SendStatisticsDisableConfirmListener;

public class ConsentDialogAllowAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public ConsentDialogAllowAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        // The slots must be in the same order as in ConsentDialogAllowAspectA, or a cast fails.
        // Because run declares throws Throwable, anything traceOnClick throws reaches the caller
        // unchanged.
        SendStatisticsDisableConfirmListener.traceOnClick((SendStatisticsDisableConfirmListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
