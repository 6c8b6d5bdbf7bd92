/*
 * Restarts TService whenever this receiver gets a broadcast, leaving the actual start to
 * ServiceStarter.startServiceSafely.
 */
package com.daltedex.smartdialer.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.daltedex.smartdialer.ServiceStarter;
import com.daltedex.smartdialer.TService;

/**
 * Receives "com.daltedex.smartdialer.START_SERVICE" (registered by AndroidOHandler, re-enabled by
 * RService) and starts TService again.
 */
public class TServiceAutoStarter extends BroadcastReceiver {

    public static final String ACTION_START_SERVICE = "com.daltedex.smartdialer.START_SERVICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        // A new explicit intent is built here, so no action or extras from the received intent
        // reach the service.
        ServiceStarter.startServiceSafely(context, new Intent(context, TService.class));
    }
}
