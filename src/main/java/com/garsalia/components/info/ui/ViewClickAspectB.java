/*
 * Keeps the same three slots as ViewClickAspectA and sends them to
 * NegativeClickListener.onClickAdvice.
 */
package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.NegativeClickListener;

public class ViewClickAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public ViewClickAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        // Because run declares throws Throwable, anything onClickAdvice throws reaches the caller
        // unchanged.
        NegativeClickListener.onClickAdvice((NegativeClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
