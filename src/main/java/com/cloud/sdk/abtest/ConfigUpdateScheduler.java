/*
 * Wakes ABTestService to refresh configuration, either on a repeating alarm or at once.
 * scheduleConfigUpdate registers an hourly wall-clock alarm whose first firing is 15 minutes away,
 * and it logs any exception instead of passing it on. scheduleUpdateAfterPostpone starts the
 * service right away with a different action and logs IllegalStateException and SecurityException.
 */
package com.cloud.sdk.abtest;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.compat.service.v2.CompatServiceStarter;
import com.fenreto.s.ABTestService;

public class ConfigUpdateScheduler {
    public static void scheduleConfigUpdate(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            ABTestLog.warn("CfgUpdateScheduler",
                    "scheduleConfigUpdateBroadcast: alarmManager is null, return!!!");
            return;
        }
        // Example: called at time T ms, the first alarm fires at T + 900000 ms and then every
        // 3600000 ms.
        final long offsetMs = 15 * 60 * 1000L;
        final long intervalMs = 60 * 60 * 1000L;
        Intent updateServiceIntent = new Intent(context, ABTestService.class);
        updateServiceIntent.setAction("abtest.action.update_config_periodically");
        updateServiceIntent.setPackage(context.getPackageName());
        // Request code 0 with an equal intent and FLAG_UPDATE_CURRENT gives back the same
        // PendingIntent on every call, so setRepeating replaces the earlier alarm instead of
        // adding a second one. FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        final PendingIntent updateIntent = PendingIntent.getService(context,
                0,
                updateServiceIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            ABTestLog.info("CfgUpdateScheduler", "scheduleConfigUpdateBroadcast");
            // RTC alarms do not wake the device; a firing that falls due while the device sleeps
            // is delivered when it next wakes.
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + offsetMs,
                    intervalMs,
                    updateIntent);
        } catch (SecurityException e) {
            ABTestLog.printException(e);
        } catch (NoSuchMethodError e) {
            ABTestLog.error("CfgUpdateScheduler", e.getMessage());
        } catch (IllegalStateException e) {
            ABTestLog.error("CfgUpdateScheduler", e.getMessage());
        } catch (Exception e) {
            ABTestLog.error("CfgUpdateScheduler", e.getMessage());
        }
    }

    static void scheduleUpdateAfterPostpone(Context context) {
        Intent updateIntent = new Intent(context, ABTestService.class);
        updateIntent.setAction("abtest.action.update_config_after_postpone");
        updateIntent.setPackage(context.getPackageName());
        try {
            CompatServiceStarter.getInstance().startService(context, ABTestService.class, updateIntent);
        } catch (IllegalStateException error) {
            ABTestLog.printException(error);
        } catch (SecurityException error) {
            ABTestLog.printException(error);
        }
    }
}
