/*
 * Static helpers for reaching the app's services. bindAllServices binds TService and RService on
 * API 26 and above. startServiceSafely starts a service and, when that throws for TService, hands
 * the intent to AndroidOHandler instead.
 */
package com.daltedex.smartdialer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.daltedex.literaturemodule.global.logger.Logger;

public class ServiceStarter {
    public static void bindAllServices(Context context) {
        // Below API 26 this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context appContext = context.getApplicationContext();
            Logger.INSTANCE.logDebug("AndroidOAdapter", "bindAllService...");
            Intent intent1 = new Intent(appContext, TService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection objects
            // are not stored, so nothing here can unbind them.
            appContext.getApplicationContext().bindService(intent1, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Context.BIND_AUTO_CREATE);
            Intent intent2 = new Intent(appContext, RService.class);
            appContext.getApplicationContext().bindService(intent2, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    public static void startServiceSafely(Context context, Intent intent) {
        // A null intent is silently ignored.
        if (intent == null) {
            return;
        }

        try {
            // Any exception from startService is caught, so callers never see a failure.
            context.startService(intent);
        } catch (Exception e) {
            // Only a failed TService start falls back to forwarding the intent as a broadcast;
            // every failure prints its stack trace.
            if (TService.class.getName().equals(intent.getComponent().getClassName())) {
                AndroidOHandler.getInstance().forwardBroadcast(intent);
            }
            e.printStackTrace();
        }
    }
}
