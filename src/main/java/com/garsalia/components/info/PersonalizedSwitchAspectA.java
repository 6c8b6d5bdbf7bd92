/*
 * AspectJ calls run on an AroundClosure to continue a join point. Here run takes the state array
 * given to the constructor and passes its slots to
 * ErasePrivacyDataConfirmListener.confirmErasePrivacyData.
 */
package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.ErasePrivacyDataListener.ErasePrivacyDataConfirmListener;

public class PersonalizedSwitchAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public PersonalizedSwitchAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Positional slots: 0 the erase-confirm listener, 1 the dialog, 2 passed through Conversions.intValue, 3
        // the JoinPoint. Returns null.
        Object[] state = this.state;
        // If a slot holds the wrong type, a ClassCastException is thrown here before the listener
        // runs. The args parameter is not read.
        ErasePrivacyDataConfirmListener.confirmErasePrivacyData((ErasePrivacyDataConfirmListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
