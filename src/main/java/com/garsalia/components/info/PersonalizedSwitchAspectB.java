/*
 * Carries the same four values as PersonalizedSwitchAspectA. When AspectJ calls run, they go to
 * ErasePrivacyDataConfirmListener.traceOnClick instead of confirmErasePrivacyData.
 */
package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.ErasePrivacyDataListener.ErasePrivacyDataConfirmListener;

public class PersonalizedSwitchAspectB extends org.aspectj.runtime.internal.AroundClosure {

    public PersonalizedSwitchAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        // Any Throwable from traceOnClick passes through run unchanged, and run itself returns
        // null.
        ErasePrivacyDataConfirmListener.traceOnClick((ErasePrivacyDataConfirmListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
