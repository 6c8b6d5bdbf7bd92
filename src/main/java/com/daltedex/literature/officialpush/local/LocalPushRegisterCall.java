/*
 * An AspectJ around-closure that replays a captured registerReceiver call: run ignores its args
 * and passes its captured state to LocalPushReceiver.Registrar.registerReceiverAroundBody,
 * returning that result.
 */
package com.daltedex.literature.officialpush.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public class LocalPushRegisterCall extends org.aspectj.runtime.internal.AroundClosure {

    public LocalPushRegisterCall(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // The state array must hold the Registrar, Context, receiver, filter and join point at
        // indexes 0 to 4 in that order, or a cast below throws.
        Object[] state = this.state;

        LocalPushReceiver.Registrar _this = (LocalPushReceiver.Registrar) state[0];
        Context context = (Context) state[1];
        BroadcastReceiver receiver = (BroadcastReceiver) state[2];
        IntentFilter filter = (IntentFilter) state[3];
        org.aspectj.lang.JoinPoint joinPoint = (org.aspectj.lang.JoinPoint) state[4];

        return LocalPushReceiver.Registrar.registerReceiverAroundBody(_this, context, receiver, filter, joinPoint);
    }
}
