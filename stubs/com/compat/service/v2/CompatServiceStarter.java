// Stand-in for the com.compat.service helper library, which no public registry serves.
package com.compat.service.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Delivers an intent to a CompatServiceV2 of this app: by startService, or, when the system
 * refuses a background start, by binding the service and handing the intent to it once it runs.
 */
public final class CompatServiceStarter {
    private static final CompatServiceStarter INSTANCE = new CompatServiceStarter();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Class<?>> bound = new HashSet<>();

    private CompatServiceStarter() {
    }

    public static CompatServiceStarter getInstance() {
        return INSTANCE;
    }

    public void startService(Context context, final Class<? extends CompatServiceV2> serviceClass, Intent intent) {
        final Intent target = intent == null ? new Intent() : new Intent(intent);
        target.setClass(context, serviceClass);
        try {
            context.startService(target);
            return;
        } catch (IllegalStateException | SecurityException e) {
            Log.w("CompatServiceStarter", "start refused, binding " + serviceClass.getName(), e);
        }
        CompatServiceV2 running = CompatServiceV2.running(serviceClass);
        if (running != null) {
            deliver(running, target);
            return;
        }
        final Context app = context.getApplicationContext();
        synchronized (bound) {
            bound.add(serviceClass);
        }
        app.bindService(target, new ServiceConnection() {
            private boolean delivered;

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                CompatServiceV2 instance = CompatServiceV2.running(serviceClass);
                if (instance != null && !delivered) {
                    delivered = true;
                    deliver(instance, target);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void deliver(final CompatServiceV2 service, final Intent intent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                service.onGetIntent(intent);
            }
        });
    }
}
