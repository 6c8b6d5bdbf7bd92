/*
 * Closure handed to RegisterReceiverAspect for the API 33+ registration: run ignores its argument
 * and unpacks the state array built in registerSkuReceiver to call
 * BillingManager.registerReceiverWithFlags.
 */
package com.pay.billing.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class QueryReceiverJoinPoint extends AroundClosure {

    public QueryReceiverJoinPoint(Object args[]) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // Indices 0 to 5 hold manager, context, receiver, filter, boxed flags and join point,
        // matching the array built in registerSkuReceiver.
        Object[] state = this.state; BillingManager _this = (BillingManager) state[0];
        Context context = (Context) state[1];
        BroadcastReceiver br = (BroadcastReceiver) state[2];
        IntentFilter iff = (IntentFilter) state[3];
        int flags = Conversions.intValue(state[4]);
        JoinPoint ajc$thisJoinPoint = (JoinPoint) state[5];
        return BillingManager.registerReceiverWithFlags(_this, context, br, iff, flags, ajc$thisJoinPoint);
    }
}
