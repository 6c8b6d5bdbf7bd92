/*
 * Lets AspectJ continue a PolicyDialog negative click. The stored state is cast back to a
 * NegativeClickListener, View and JoinPoint and passed to NegativeClickListener.handleClick.
 */
package com.garsalia.components.info.ui;

import android.view.View;

import com.garsalia.components.info.ui.PolicyDialog.NegativeClickListener;

public class ViewClickAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public ViewClickAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Slots: 0 the NegativeClickListener, 1 the clicked View, 2 the JoinPoint. Always returns
        // null.
        Object[] state = this.state;
        // run declares no checked exception, so only unchecked ones can leave handleClick through
        // here.
        NegativeClickListener.handleClick((NegativeClickListener) state[0], (View) state[1], (org.aspectj.lang.JoinPoint) state[2]);
        return null;
    }
}
