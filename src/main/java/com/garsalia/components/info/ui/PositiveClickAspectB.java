/*
 * Holds the same three values as PositiveClickAspectA. When run is called, it sends them to
 * PositiveClickListener.onClickAdvice rather than handleClick.
 */
package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.PositiveClickListener;

public class PositiveClickAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public PositiveClickAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        // Same layout as PositiveClickAspectA. A Throwable from onClickAdvice reaches the caller
        // unchanged.
        Object[] state = this.state;
        PositiveClickListener.onClickAdvice((PositiveClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        // Whatever onClickAdvice does, run hands null back to the AspectJ runtime.
        return null;
    }
}
