package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.PositiveClickListener;

public class ViewTouchAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public ViewTouchAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        // Same layout as ViewTouchAspectA. A Throwable from onClickAdvice reaches the caller
        // unchanged.
        Object[] state = this.state;
        PositiveClickListener.onClickAdvice((PositiveClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
