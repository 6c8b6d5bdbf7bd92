package com.garsalia.components.info;

import android.view.View;

import com.garsalia.components.info.PrivacyPersonalizedActivity.ToolbarNavigationListener;

public class PersonalizedViewClickAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public PersonalizedViewClickAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Three slots only: 0 the toolbar listener, 1 the clicked View, 2 the JoinPoint. No slot
        // goes through Conversions.intValue.
        Object[] state = this.state;
        ToolbarNavigationListener.finishActivity((ToolbarNavigationListener) state[0], (View) state[1],
                (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
