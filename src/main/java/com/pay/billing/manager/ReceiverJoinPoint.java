/*
 * Closure handed to RegisterReceiverAspect for registration below API 33: run unpacks the
 * five-entry state array and calls BillingManager.registerReceiverPlain.
 */
package com.pay.billing.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class ReceiverJoinPoint extends AroundClosure {

    public ReceiverJoinPoint(Object args[]) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        // The args parameter is ignored; all values come from the captured state.
        Object[] state = this.state;
        BillingManager _this = (BillingManager) state[0];
        Context context = (Context) state[1];
        BroadcastReceiver br = (BroadcastReceiver) state[2];
        IntentFilter iff = (IntentFilter) state[3];
        JoinPoint ajc$thisJoinPoint = (JoinPoint) state[4];
        return BillingManager.registerReceiverPlain(_this, context, br, iff, ajc$thisJoinPoint);
    }
}
