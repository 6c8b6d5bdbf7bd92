package com.garsalia.components.info;

import android.content.DialogInterface;

import com.garsalia.components.info.PrivacyPersonalizedActivity.AdvertisementListener.AdvertisementDisableConfirmListener;

public class SettingsDialogOkAspectA extends org.aspectj.runtime.internal.AroundClosure {

    public SettingsDialogOkAspectA(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // Slot order is fixed: 0 the confirm listener, 1 the dialog, 2 passed through Conversions.intValue, 3 the
        // JoinPoint. Always returns null.
        Object[] state = this.state;
        AdvertisementDisableConfirmListener.disableAdvertisement((AdvertisementDisableConfirmListener) state[0],
                (DialogInterface) state[1], org.aspectj.runtime.internal.Conversions.intValue(state[2]), (org.aspectj.lang.JoinPoint) state[3]);
        return null;
    }
}
