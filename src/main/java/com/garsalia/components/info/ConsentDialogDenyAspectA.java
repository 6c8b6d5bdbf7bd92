package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.SendStatisticsListener.SendStatisticsDisableCancelListener;

public class ConsentDialogDenyAspectA extends f.a.a.a.a_2 {

    public ConsentDialogDenyAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Four positional slots: 0 the cancel listener, 1 the dialog, 2 passed through b_2.c, 3
        // the a_2 value. A wrong order fails the casts.
        Object[] state = this.state;
        SendStatisticsDisableCancelListener.ignoreClick((SendStatisticsDisableCancelListener) state[0],
                (DialogInterface) state[1], f.a.a.a.b_2.c(state[2]), (org.aspectj.lang.a_2) state[3]);
        return null;
    }
}
