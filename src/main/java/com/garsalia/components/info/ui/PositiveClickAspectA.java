/*
 * Lets AspectJ continue a PolicyDialog positive click. PositiveClickListener.handleClick is called
 * with the listener, View and JoinPoint kept in the state array given at construction.
 */
package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.PositiveClickListener;

public class PositiveClickAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public PositiveClickAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Forwards a PositiveClickListener click: slot 0 listener, 1
        // View, 2 the JoinPoint.
        Object[] state = this.state;
        // Unlike the dialog closures in the info package, there is no int slot here, so nothing
        // goes through Conversions.
        PositiveClickListener.handleClick((PositiveClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
