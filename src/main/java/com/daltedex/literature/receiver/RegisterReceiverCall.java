/*
 * An AspectJ around-closure whose run ignores its args and replays a captured registerReceiver
 * call from its state array, returning the result of ReceiverRegistrar.registerReceiverAroundBody.
 */
package com.daltedex.literature.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class RegisterReceiverCall extends org.aspectj.runtime.internal.AroundClosure {

    public RegisterReceiverCall(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;

        ReceiverRegistrar _this = (ReceiverRegistrar) state[0];
        Context context = (Context) state[1];
        BroadcastReceiver receiver = (BroadcastReceiver) state[2];
        IntentFilter filter = (IntentFilter) state[3];
        // The join point sits at index 5, after the boxed int at index 4, which
        // Conversions.intValue unboxes as the fifth argument below.
        org.aspectj.lang.JoinPoint joinPoint = (org.aspectj.lang.JoinPoint) state[5];

        return ReceiverRegistrar.registerReceiverAroundBody(_this, context, receiver, filter, org.aspectj.runtime.internal.Conversions.intValue(state[4]), joinPoint);

    }
}
