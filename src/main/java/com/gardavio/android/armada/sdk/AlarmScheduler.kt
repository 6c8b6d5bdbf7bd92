/*
 * Sets and cancels RTC_WAKEUP alarms off the caller's thread. scheduleAlarm and cancel each wrap
 * their arguments in a one-shot AsyncTask and submit it to the executor from
 * DeviceUtils.getSingleThreadExecutor. The task then looks up AlarmManager through
 * ArmadaManager.hostContext. Both calls return at once, so the alarm is not yet set or cancelled
 * when they return.
 */
package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.AsyncTask
import com.gardavio.android.armada.utility.DeviceUtils

open class AlarmScheduler {

    @SuppressLint("StaticFieldLeak")
    private inner class SetAlarmTask : AsyncTask<Any?, Any?, Any?>() {
        override fun doInBackground(vararg objects: Any?): Any? {
            // Arguments arrive in the order scheduleAlarm passes them: index 0 is the absolute
            // wall-clock trigger time and index 1 is the PendingIntent to fire.
            val triggerTime: Long = objects[0] as Long
            val operationIntent = objects[1] as PendingIntent?
            val manager: AlarmManager = ArmadaManager.hostContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                    ?: return null
            // With no host context the task ends without setting anything, and AlarmManager
            // failures are printed and swallowed, so callers never learn that an alarm is missing.
            try {
                manager.set(AlarmManager.RTC_WAKEUP, triggerTime, operationIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class CancelAlarmTask : AsyncTask<Any?, Any?, Any?>() {
        override fun doInBackground(vararg objects: Any?): Any? {
            val operationIntent: PendingIntent? = objects[0] as PendingIntent?
            val manager: AlarmManager = ArmadaManager.hostContext?.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
                    ?: return null
            try {
                manager.cancel(operationIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * If the executor runs tasks one at a time, a cancel followed by a schedule for the same
     * PendingIntent reaches AlarmManager in that order.
     */
    open fun scheduleAlarm(timestamp: Long, operationIntent: PendingIntent?) {
        val executor = DeviceUtils.getSingleThreadExecutor()
        SetAlarmTask().executeOnExecutor(executor, timestamp, operationIntent)
    }

    open fun cancel(operationIntent: PendingIntent?) {
        val executor = DeviceUtils.getSingleThreadExecutor()
        CancelAlarmTask().executeOnExecutor(executor, operationIntent)
    }

}
