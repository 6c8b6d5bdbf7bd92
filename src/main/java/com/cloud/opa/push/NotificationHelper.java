/*
 * Promotes a push service to the foreground with a fixed notice, creating its notification channel
 * first on Android O and later. The foregroundPending flag gates this: a caller sets it, and
 * startForegroundNotice acts only while it is true, clearing it after startForeground. Repeated
 * calls therefore post the notice once for each time the flag is set.
 */
package com.cloud.opa.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;

/**
 * Notification channel and foreground notice helpers for pushes.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationHelper {
    public static boolean foregroundPending;
    public static String channelId = "com.cloud.opa";

    public static void createChannel(Service service) {
        NotificationManager manager = (NotificationManager) service.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) return;
        CharSequence channelName = "default_channel";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Creating a channel whose id already exists does not add a second channel, so calling
        // this before every notice is fine.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        manager.createNotificationChannel(notificationChannel);
    }

    public static void startForegroundNotice(Service service) {
        if (!foregroundPending) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(service);
            builder = new Notification.Builder(service.getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(service.getApplicationContext());
        }
        Notification notification = builder
                .setSmallIcon(android.R.drawable.ic_notification_overlay)
                .setContentTitle("New Message")
                .setContentText("You have received new messages.")
                .build();
        // The notification id is fixed at 1, so every foreground start uses the same notice slot.
        service.startForeground(1, notification);
        foregroundPending = false;
    }
}
