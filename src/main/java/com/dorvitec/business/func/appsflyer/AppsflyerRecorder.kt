/*
 * Records retention and loyal-user analytics events and keeps their progress in SettingsStore so
 * that the events survive restarts. The start method checks a 24-hour gate before it runs
 * recordRetention, which tests each RetentionEvent against the days since first install. Each
 * event type is reported at most once, using a per-type flag. The three loyal-user methods follow
 * one pattern: they count distinct calendar days on which they were called and fire their event
 * once, when the count reaches its threshold.
 */
package com.dorvitec.business.func.appsflyer

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.dorvitec.business.analytics.events.DataPointCollector
import com.dorvitec.business.analytics.FbUsageCollector
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

object AppsflyerRecorder {


    /**
     * The day count is the whole number of days since FIRST_INSTALL_TIME, rounded down. For
     * example, 2.5 days gives 2. A missing install time gives 0, so it is treated as install day.
     */
    private fun recordRetention(context: Context){
        val timeInMills = SettingsStore.getInstance().getLong("FIRST_INSTALL_TIME", 0L)
        val stayInstallDay =
            if (timeInMills == 0L) 0 else ((System.currentTimeMillis() - timeInMills) / DateUtils.DAY_IN_MILLIS).toInt() + 0

        // Several types can match in one pass. On day 0, both DAY0 and SHOW_3_DAYS match.
        RetentionEvent.values().forEach { type ->
            if (type.passedDayMatch(stayInstallDay)) {
                type.record(context)
            }
        }
    }

    /**
     * Each type matches when the day count equals targetDays, except DAY30, which matches on day
     * 30 and every day after it, and SHOW_3_DAYS.
     */
    private enum class RetentionEvent : RetentionEventType {
        DAY0 {
            override val targetDays: Int
                get() = 0
            override val type: String
                get() = "af_retention_day_0"
        },
        DAY1 {
            override val targetDays: Int
                get() = 1
            override val type: String
                get() = "af_retention_day_1"
        },
        DAY3 {
            override val targetDays: Int
                get() = 3
            override val type: String
                get() = "af_retention_day_3"
        },
        DAY7 {
            override val targetDays: Int
                get() = 7
            override val type: String
                get() = "af_retention_day_7"
        },
        DAY14 {
            override val targetDays: Int
                get() = 14
            override val type: String
                get() = "af_retention_day_14"
        },
        DAY30 {
            override val targetDays: Int
                get() = 30
            override val type: String
                get() = "af_retention_day_ge_30"

            override fun passedDayMatch(value: Int): Boolean {
                return value >= targetDays
            }
        },
        /**
         * With a targetDays of 65535 and a <= comparison, this type matches any day count up to
         * that value. In practice it is recorded on each retention pass.
         */
        SHOW_3_DAYS {
            override val targetDays: Int
                get() = 65535
            override val type: String
                get() = "af_effective_open_3_days"

            private val EFFECTIVE_OPEN_DAYS = 3

            override fun passedDayMatch(value: Int): Boolean {
                return value <= targetDays
            }

            // The counter goes up once per retention pass, and passes are at most one per 24
            // hours. From the third pass on, super.record runs, but its flag lets the event log
            // only once. The counter keeps growing after 3.
            override fun record(context: Context) {
                // 使用一个 int 来表示计数，达到 3 次即上报
                val key = "EFFECTIVE_OPEN"
                val count = SettingsStore.getInstance().getInt(key, 0)
                SettingsStore.getInstance().setInt(key, count + 1)
                if (count + 1 >= EFFECTIVE_OPEN_DAYS) {
                    super.record(context)
                }
            }
        };

        open fun passedDayMatch(value: Int): Boolean {
            return value == targetDays
        }

        /**
         * The per-type flag in the CATEGORY_RETENTION_REPORTED category stops repeat logging
         * across launches. The flag is set only after logEvent returns.
         */
        open fun record(context: Context) {
            val recorded = SettingsStore.getInstance().getCategoryBoolean(
                "CATEGORY_RETENTION_REPORTED",
                type,
                false
            )
            if (!recorded) {
                FbUsageCollector.getInstance(wwkk.app().applicationContext)
                    .logEvent(type, mapOf("value" to "1"))
                SettingsStore.getInstance()
                    .setCategoryBoolean("CATEGORY_RETENTION_REPORTED", type, true)
                Log.d("RetentionDataCollect", "log event: $type")
            }
        }

        internal abstract val targetDays: Int
    }

    private interface RetentionEventType {
        val type: String
    }


    @Synchronized
    fun recordLoyalUser() {
        var count = SettingsStore.getInstance().getInt("gbm_loyal_user_flag", 0)
        if (count >= 3) {
            return
        }
        val lastRecordTime = SettingsStore.getInstance().getLong("gbm_loyal_user_time", 0L)

        val isToday =
            lastRecordTime != 0L && DateUtils.isToday(lastRecordTime)

        if (isToday) {
            return
        }
        SettingsStore.getInstance().setInt("gbm_loyal_user_flag", ++count)
        SettingsStore.getInstance().setLong("gbm_loyal_user_time", System.currentTimeMillis())

        if (count == 3) {
            DataPointCollector.getInstance()
                .recordTypedSafely(DataPointCollector.enableLogging(), "gbm_loyal_user", "1")
            DataPointCollector.getInstance().recordValue("gbm_loyal_user", "1")
            DataPointCollector.getInstance().recordWrapped("gbm_loyal_user", "1")
        }
    }

    /**
     * This is the same three-day logic as recordLoyalUser, but it uses its own _real keys, so the
     * two counters advance independently.
     */
    @Synchronized
    fun recordLoyalUserReal() {
        var count = SettingsStore.getInstance().getInt("gbm_loyal_user_flag_real", 0)
        if (count >= 3) {
            return
        }
        val lastRecordTime = SettingsStore.getInstance().getLong("gbm_loyal_user_time_real", 0L)

        val isToday =
            lastRecordTime != 0L && DateUtils.isToday(lastRecordTime)

        if (isToday) {
            return
        }
        SettingsStore.getInstance().setInt("gbm_loyal_user_flag_real", ++count)
        SettingsStore.getInstance().setLong("gbm_loyal_user_time_real", System.currentTimeMillis())

        if (count == 3) {
            DataPointCollector.getInstance()
                .recordTypedSafely(DataPointCollector.enableLogging(), "gbm_loyal_user_real", "1")
            DataPointCollector.getInstance().recordValue("gbm_loyal_user_real", "1")
            DataPointCollector.getInstance().recordWrapped("gbm_loyal_user_real", "1")
        }
    }

    /**
     * This follows the same daily-count pattern, with a threshold of five days, and counts only
     * while the app is within its first 30 days.
     */
    fun recordLoyalUserReal530() {
        var count = SettingsStore.getInstance().getInt("gbm_loyal_user_flag_real_5_30", 0)
        if (count >= 5) {
            return
        }

        // 判断当前是否在 1-30 天内
        // 判断日期
        val firstInstallTime = SettingsStore.getInstance().getLong("FIRST_INSTALL_TIME", 0L)
        // Adding 1 makes install day day 1, so a daysBetween result of 29 still counts and a
        // result of 30 stops counting.
        if (Utils.daysBetween(firstInstallTime, System.currentTimeMillis()) + 1 > 30){
            return
        }

        val lastRecordTime = SettingsStore.getInstance().getLong("gbm_loyal_user_time_real_5_30", 0L)

        val isToday =
            lastRecordTime != 0L && DateUtils.isToday(lastRecordTime)

        if (isToday) {
            return
        }
        SettingsStore.getInstance().setInt("gbm_loyal_user_flag_real_5_30", ++count)
        SettingsStore.getInstance().setLong("gbm_loyal_user_time_real_5_30", System.currentTimeMillis())

        if (count == 5) {
            DataPointCollector.getInstance()
                .recordTypedSafely(DataPointCollector.enableLogging(), "gbm_loyal_user_real_5_30", "1")
            DataPointCollector.getInstance().recordValue("gbm_loyal_user_real_5_30", "1")
            DataPointCollector.getInstance().recordWrapped("gbm_loyal_user_real_5_30", "1")
        }
    }

    /**
     * Retention is checked only here, so it depends on start being called, and at most once per
     * 24-hour gate.
     */
    fun start() {
        val app = wwkk.app()
        setup(app)
        val context = app.applicationContext
        reportRetentionIfDue(context)
    }

    /**
     * When no next time has been stored, the default of 0 makes the first call due.
     */
    private fun isActiveTimeDue(): Boolean{
        val nextActiveTimeInMills = SettingsStore.getInstance().getLong("APPSFLYER_NEXT_ACTIVE_TIME", 0L)
        val currentTimeMillis = System.currentTimeMillis()
        return currentTimeMillis > nextActiveTimeInMills
    }

    private fun reportRetentionIfDue(context: Context){
        if (isActiveTimeDue()) {
            recordRetention(context)
            // The gate slides 24 hours from the last report rather than following calendar days.
            // For example, after a report at 20:00, a start at 19:00 the next day is not yet due.
            val nextActiveTimeInMills = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS
            SettingsStore.getInstance().setLong("APPSFLYER_NEXT_ACTIVE_TIME", nextActiveTimeInMills)
        }
    }


    private fun setup(context: Context) {}

}
