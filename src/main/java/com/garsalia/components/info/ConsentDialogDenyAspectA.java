package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.SendStatisticsListener.SendStatisticsDisableCancelListener;

public class ConsentDialogDenyAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public ConsentDialogDenyAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Four positional slots: 0 the cancel listener, 1 the dialog, 2 passed through Conversions.intValue, 3
        // the JoinPoint. A wrong order fails the casts.
        Object[] state = this.state;
        SendStatisticsDisableCancelListener.ignoreClick((SendStatisticsDisableCancelListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
