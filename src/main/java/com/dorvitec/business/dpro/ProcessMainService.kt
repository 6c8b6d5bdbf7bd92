/*
 * Serves a polling binder and turns each poll into periodic upkeep. A poll notifies the optional
 * polling policy, then runs a 24-hour check and a calendar-day check. Each check saves its own
 * timestamp in SettingsStore before it acts, and the day check also counts polling days for
 * analytics. Every poll that gets past the early return ends by refreshing switches when enabled
 * and retrying the last GAID request.
 */
package com.dorvitec.business.dpro

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.analytics.FirebaseAnalytics
import com.garsalia.components.info.PrivacyPolicyHelper
import com.dorvitec.business.IPollingService
import com.dorvitec.business.analytics.events.AnalyticsEvents
import com.dorvitec.business.func.record.activate.GaidUpload
import com.dorvitec.business.utils.SettingsStore
import com.dorvitec.business.wwkk
import java.util.Calendar

internal class ProcessMainService : Service() {
    companion object PollingTimer {
        /**
         * The field names are crossed with their getters: getStrictPollingKey returns this value
         * and shouldPollStrict reads it, so the 24-hour check reads and writes the same key.
         */
        private val dailyPollingKey: String = "last_time_wkbase_polling_by_day_strict"
        private val strictPollingKey: String = "last_time_wkbase_polling_by_day"
        private val calendar: Calendar = Calendar.getInstance()

        fun triggerDailyPoll(service: ProcessMainService) { service.recordPollingDay() }
        fun getDailyPollingKey(): String = strictPollingKey
        fun getStrictPollingKey(): String = dailyPollingKey
        fun getCalendar(): Calendar = calendar

        // True when the given time falls on today's calendar day
        private fun matchesDay(timeMillis: Long): Boolean {
            getCalendar().setTimeInMillis(timeMillis)
            val year = getCalendar().get(Calendar.YEAR)
            val month = getCalendar().get(Calendar.MONTH)
            val day = getCalendar().get(Calendar.DAY_OF_MONTH)
            // The stored time's fields are compared with the current ones in the default time
            // zone. A stored 0 falls on the epoch day, so the first check after nothing was saved
            // reports a new day.
            getCalendar().setTimeInMillis(System.currentTimeMillis())
            return (year == getCalendar().get(Calendar.YEAR) && month == getCalendar().get(Calendar.MONTH) && (day == getCalendar().get(
                Calendar.DAY_OF_MONTH
            )))
        }
    }

    override fun onBind(intent: Intent): IBinder = pollingBinder

    private val pollingBinder = object:IPollingService.Stub() {
        override fun poll() {
            // Returns before any polling work when wwkk._onBind() reports true.
            if (wwkk._onBind()) return

            val dproPolicy = wwkk.AppSdkRegistry.getDproManager().getPollingPolicy()
            if(dproPolicy !=null) {
                dproPolicy.onPolling()
            }

            // Both checks can pass in one poll, for example on the first poll when neither key has
            // been stored yet.
            val strict: Boolean = shouldPollStrict()
            if (strict) {
                wwkk.log("wkBasePolling", "pollingActionByDay Strict: true")
                SettingsStore.getInstance().setLong(getStrictPollingKey(), System.currentTimeMillis())
                if(dproPolicy !=null) {
                    dproPolicy.onPollingByDay(true)
                }
            }

            val daily = shouldPollDaily()
            if (daily) {
                wwkk.log("wkBasePolling", "pollingActionByDay Strict: false")
                SettingsStore.getInstance().setLong(getDailyPollingKey(), System.currentTimeMillis())
                if(dproPolicy !=null) {
                    dproPolicy.onPollingByDay(false)
                }
                // Runs only on the first poll of each calendar day; the timestamp is saved just
                // above, so later polls that day skip it.
                triggerDailyPoll(this@ProcessMainService)
            }

            val initConfig = wwkk.getConfig().getInitConfig()
            if (initConfig != null && initConfig.isSwitchesEnabled()) {
                wwkk.getSwitches().refresh()
            }

            GaidUpload.retryLastRequest()
        }
    }

    private fun recordPollingDay() {
        GaidUpload.fetchGaid()
        // Counts days on which the day check fired, starting from 0, so the first such day stores
        // 1.
        val pollingDay = SettingsStore.getInstance().getInt("polling_day", 0) + 1
        SettingsStore.getInstance().setInt("polling_day", pollingDay)
        FirebaseAnalytics.getInstance(wwkk.app()).setUserProperty("polling_day", pollingDay.toString())

        wwkk.getRecorder().recordValue("polling_day", pollingDay)
        val consentAccepted = PrivacyPolicyHelper.Companion.getInstance(wwkk.app()).isConsentAccepted()
        wwkk.getRecorder().recordProperty(AnalyticsEvents.getSendDataState(),  if (consentAccepted) "1" else "0" )
    }

    fun shouldPollStrict(): Boolean {
        val lastTime = SettingsStore.getInstance().getLong(dailyPollingKey, 0L)

        // When the clock is behind the stored time, the stored time is reset to now. This call
        // still returns false because the difference is negative, and later calls count from the
        // reset value.
        if ((System.currentTimeMillis() - lastTime) < 0) {
            SettingsStore.getInstance().setLong(dailyPollingKey, System.currentTimeMillis())
        }
        var calc = System.currentTimeMillis() - lastTime
        // Strictly more than 86,400,000 ms must have passed; with no stored time the default 0
        // makes the first call return true.
        return calc > 1000L * 60L * 60L * 24L
    }

    fun shouldPollDaily(): Boolean {
        val lastTime = SettingsStore.getInstance().getLong(strictPollingKey, 0)
        return !matchesDay(lastTime)
    }
}
