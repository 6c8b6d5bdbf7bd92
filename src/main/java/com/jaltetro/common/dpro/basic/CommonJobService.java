package com.jaltetro.common.dpro.basic;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * Periodic keep-alive job: being run wakes its process; the job itself has nothing more to do.
 */
public class CommonJobService extends JobService {

    public static final int JOB_ID = 0x6470726f;
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /** Schedules the periodic job of service unless it is already pending. */
    public static void schedule(Context context, Class<?> service) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return;
        }
        int jobId = JOB_ID ^ service.getName().hashCode();
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return;
            }
        }
        JobInfo info = new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setPeriodic(PERIOD_MS)
                .setPersisted(false)
                .build();
        scheduler.schedule(info);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
