// Stand-in for the com.compat.service helper library, which no public registry serves.
package com.compat.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Starts a service of this app. When the system refuses a background start, the service is bound
 * instead, which creates it and keeps it alive while the app runs.
 */
public final class ServiceLauncher {
    private static final ServiceLauncher INSTANCE = new ServiceLauncher();

    private ServiceLauncher() {
    }

    public static ServiceLauncher getInstance() {
        return INSTANCE;
    }

    public void start(Context context, Class<? extends Service> serviceClass) {
        Intent intent = new Intent(context, serviceClass);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            Log.w("ServiceLauncher", "start refused, binding " + serviceClass.getName() + " instead", e);
            context.getApplicationContext().bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }
}
