package com.daltedex.literature.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Unpacks the captured call state and forwards it to the around body, so the slot order here must
 * match how the state array was filled.
 */
public class RegisterReceiverCall extends org.aspectj.runtime.internal.AroundClosure {

    public RegisterReceiverCall(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;

        ReceiverRegistrar _this = (ReceiverRegistrar) state[0];
        Context arg1 = (Context) state[1];
        BroadcastReceiver arg2 = (BroadcastReceiver) state[2];
        IntentFilter arg3 = (IntentFilter) state[3];
        org.aspectj.lang.JoinPoint joinPoint = (org.aspectj.lang.JoinPoint) state[5];

        // Slot 4 sits between the filter and the join point, which is read from slot 5.
        return ReceiverRegistrar.registerReceiverAroundBody(_this, arg1, arg2, arg3, org.aspectj.runtime.internal.Conversions.intValue(state[4]), joinPoint);

    }
}
