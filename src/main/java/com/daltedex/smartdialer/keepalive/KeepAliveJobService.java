/*
 * A scheduled job that tries to start RService and logs when that throws. It reports the job as
 * finished immediately and asks not to be rescheduled if stopped.
 */
package com.daltedex.smartdialer.keepalive;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.daltedex.base.tplog.TPLogger;
import com.daltedex.smartdialer.RService;

public class KeepAliveJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        TPLogger.log(KeepAliveJobService.class, "onStartJob");
        try {
            startService(new Intent(this, RService.class));
        } catch (Exception ex) {
            TPLogger.log(KeepAliveJobService.class, "onStartJob startService failed: " + ex);
        }

        // false tells the scheduler the work is done and no jobFinished call will follow.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
