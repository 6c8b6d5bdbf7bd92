// Stand-in for the com.compat.service helper library, which no public registry serves.
package com.compat.service.v2;

import android.app.Service;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A service that receives each intent sent to it through onGetIntent, whether it was started or
 * (when a background start was refused) bound by CompatServiceStarter.
 */
public abstract class CompatServiceV2 extends Service {

    private static final Map<Class<?>, CompatServiceV2> RUNNING = new HashMap<>();

    public abstract void onGetIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (RUNNING) {
            RUNNING.put(getClass(), this);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (RUNNING) {
            if (RUNNING.get(getClass()) == this) {
                RUNNING.remove(getClass());
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onGetIntent(intent);
        return START_NOT_STICKY;
    }

    static CompatServiceV2 running(Class<?> serviceClass) {
        synchronized (RUNNING) {
            return RUNNING.get(serviceClass);
        }
    }
}
