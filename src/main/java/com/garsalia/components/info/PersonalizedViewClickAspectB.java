package com.garsalia.components.info;

import android.view.View;

import com.garsalia.components.info.PrivacyPersonalizedActivity.ToolbarNavigationListener;

public class PersonalizedViewClickAspectB extends f.a.a.a.a_2 {

    public PersonalizedViewClickAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        ToolbarNavigationListener.traceOnClick((ToolbarNavigationListener) state[0], (View) state[1],
                (org.aspectj.lang.a_2) state[2]);
        return null;
    }
}
