/*
 * On API 26 and above, asks OngoingNotificationManager for a notification and, when one arrives,
 * promotes itself to a foreground service with id 10000. This is done both in onCreate and in
 * onStartCommand. onCreate also sets up ModelManager. Each start command tries to start RService
 * through ServiceStarter and then stops this service. Binding yields no IBinder.
 */
package com.daltedex.smartdialer;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.daltedex.base.tplog.TPLogger;
import com.daltedex.literaturemodule.push.ongoing.OngoingNotificationManager;
import com.daltedex.smartdialer.model.ModelManager;

public class TService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The notification comes through a callback; a null notification leaves the
                // service unpromoted, and exceptions from the fetch are swallowed.
                OngoingNotificationManager.INSTANCE.fetchNotification(notification -> {
                    if (notification != null) {
                        startForeground(10000, notification);
                    }
                    return null;
                });
            } catch (Exception ignored) {
            }
        }

        // initialize runs before setupEnvironment, using the application context rather than the
        // service.
        ModelManager.initialize(getApplicationContext());
        ModelManager.setupEnvironment(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeated here because onCreate runs once per instance, while onStartCommand runs on
        // every start request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                OngoingNotificationManager.INSTANCE.fetchNotification(notification -> {
                    if (notification != null) {
                        startForeground(10000, notification);
                    }
                    return null;
                });
            } catch (Exception ignored) {
            }
        }

        try {
            Intent serviceIntent = new Intent(getApplicationContext(), RService.class);
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Exceptions are already caught inside startServiceSafely; this catch logs only what
            // escapes it.
            ServiceStarter.startServiceSafely(this, serviceIntent);
        } catch (Exception e) {
            TPLogger.logFormat(TService.class, "start service fail with exception=[%s]", new Object[]{e.getMessage()});
        }
        // Stops itself after every command, after the promotion request and the RService start.
        stopSelf();
        // 1 is Service.START_STICKY.
        return 1;
    }
}
