/*
 * AspectJ around-closure that, when run, unpacks the five objects captured in its state array and
 * forwards them to BGStatTracker.registerReceiver, returning that call's result.
 */
package com.elrerel.common.performance.backgroundmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;

public class BackgroundTrackerAspect extends AroundClosure {

    public BackgroundTrackerAspect(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        // State slots are positional: the array must hold the tracker, Context, receiver, filter
        // and join point in this order, or the casts throw ClassCastException.
        final Object[] state = this.state;
        BGStatTracker that = (BGStatTracker) state[0];
        Context context = (Context) state[1];
        BroadcastReceiver receiver = (BroadcastReceiver) state[2];
        IntentFilter filter = (IntentFilter) state[3];
        JoinPoint thisJoinPoint = (JoinPoint) state[4];
        return BGStatTracker.registerReceiver(that, context, receiver, filter, thisJoinPoint);

    }
}
