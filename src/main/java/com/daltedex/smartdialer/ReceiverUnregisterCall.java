/*
 * An AspectJ around-closure that unpacks the captured handler, context, receiver, filter and join
 * point in that order and hands them to AndroidOHandler.registerAccountReceiverAdvice. The
 * argument passed to run is ignored.
 */
package com.daltedex.smartdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.aspectj.runtime.internal.AroundClosure;

import org.aspectj.lang.JoinPoint;

public class ReceiverUnregisterCall extends AroundClosure {
    public ReceiverUnregisterCall(Object[] objects) {
        super(objects);
    }

    @Override
    public Object run(Object[] objects) {
        Object[] state = this.state;
        return AndroidOHandler.registerAccountReceiverAdvice((AndroidOHandler) state[0], (Context) state[1], (BroadcastReceiver) state[2], (IntentFilter)state[3], (JoinPoint) state[4]);
    }
}
