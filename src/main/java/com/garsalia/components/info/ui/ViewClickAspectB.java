package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.NegativeClickListener;

public class ViewClickAspectB extends f.a.a.a.a_2 {

    public ViewClickAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        // Same three-slot layout as ViewClickAspectA. Any Throwable from onClickAdvice reaches the
        // caller.
        Object[] state = this.state;
        NegativeClickListener.onClickAdvice((NegativeClickListener) state[0], (View) state[1], (org.aspectj.lang.a_2) state[2]);
        return null;
    }
}
