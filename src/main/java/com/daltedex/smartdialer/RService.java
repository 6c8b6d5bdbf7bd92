/*
 * Keeps background work scheduled. On creation it schedules a persisted periodic job for
 * KeepAliveJobService, and any scheduling exception is ignored. On each start it re-enables the
 * TServiceAutoStarter receiver if that component was disabled. It offers no binding and returns
 * START_STICKY so the system restarts it after a kill. AndroidOHandler's receiver starts it
 * whenever one of its actions arrives.
 */
package com.daltedex.smartdialer;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import com.daltedex.base.tplog.TpLog;
import com.daltedex.smartdialer.keepalive.KeepAliveJobService;
import com.daltedex.smartdialer.listener.TServiceAutoStarter;

public class RService extends Service {

    private void enableAutoStarter() {
        ComponentName componentName = new ComponentName(this.getApplicationContext(), TServiceAutoStarter.class);

        // True only when the component's state is explicitly disabled. The default state does not
        // match, so only a component disabled earlier gets re-enabled.
        boolean bEnabled = getPackageManager().getComponentEnabledSetting(componentName) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        if (!bEnabled) {
            return;
        }

        getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void scheduleKeepAliveJob() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this, KeepAliveJobService.class));
        // 60 * 60 * 1000 ms is one hour. Scheduling again with job id 1 replaces the existing job
        // rather than adding another.
        builder.setPeriodic(60 * 60 * 1000);
        builder.setPersisted(true);
        if (jobScheduler.schedule(builder.build()) <= 0) {
            TpLog.warn(RService.class,"schedule goes wrong");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            scheduleKeepAliveJob();
        } catch (Exception e) {
            //ignore;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enableAutoStarter();
        return START_STICKY;
    }
}
