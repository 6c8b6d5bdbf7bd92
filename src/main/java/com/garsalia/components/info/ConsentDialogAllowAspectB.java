package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.SendStatisticsListener.SendStatisticsDisableConfirmListener;

public class ConsentDialogAllowAspectB extends f.a.a.a.a_2 {

    public ConsentDialogAllowAspectB(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) throws Throwable {
        Object[] state = this.state;
        SendStatisticsDisableConfirmListener.traceOnClick((SendStatisticsDisableConfirmListener) state[0],
                (DialogInterface) state[1], f.a.a.a.b_2.c(state[2]), (org.aspectj.lang.a_2) state[3]);
        return null;
    }
}
