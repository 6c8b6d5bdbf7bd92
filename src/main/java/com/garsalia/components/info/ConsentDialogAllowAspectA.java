package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.SendStatisticsListener.SendStatisticsDisableConfirmListener;

public class ConsentDialogAllowAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public ConsentDialogAllowAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Slots are positional and must keep this order: 0 the listener, 1 the dialog, 2 passed
        // through Conversions.intValue, 3 the JoinPoint.
        Object[] state = this.state;
        SendStatisticsDisableConfirmListener.disableStatistics((SendStatisticsDisableConfirmListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
