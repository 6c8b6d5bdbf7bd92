/*
 * Sends a toolbar navigation click to ToolbarNavigationListener.traceOnClick. It uses three slots:
 * listener, View, JoinPoint.
 */
package com.garsalia.components.info;

import android.view.View;

import com.garsalia.components.info.PrivacyPersonalizedActivity.ToolbarNavigationListener;

public class PersonalizedViewClickAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public PersonalizedViewClickAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        // There is no int slot, so nothing goes through Conversions. Any Throwable propagates.
        ToolbarNavigationListener.traceOnClick((ToolbarNavigationListener) state[0], (View) state[1],
                (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
