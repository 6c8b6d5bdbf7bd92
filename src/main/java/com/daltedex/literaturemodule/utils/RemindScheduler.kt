package com.daltedex.literaturemodule.utils

import android.content.Context
import com.daltedex.library.bean.CalendarReminderCfg
import com.daltedex.library.utils.PrefsManager
import com.daltedex.literaturemodule.global.logger.Logger
import java.util.Calendar

/**
 * The daily reading reminder a web page asks for: its settings wait under KEY_REMIND_JSON until the
 * calendar permission is answered; then they are written into the system calendar, or dropped.
 */
object RemindScheduler {
    private const val KEY_REMIND_JSON = "KEY_REMIND_JSON"
    /** The permission request code; the calendar helper confirms with a toast for it. */
    private const val REQUEST_CODE = 399

    /**
     * One daily event per remaining day of [cfg], from its start time, lasting its span in minutes.
     * A null config or a refused write (no permission) schedules nothing.
     */
    fun schedule(context: Context, cfg: CalendarReminderCfg?) {
        cfg ?: return
        val begin = Calendar.getInstance().apply { timeInMillis = cfg.date_start }
        try {
            CalendarReminderUtils.scheduleCalendarReminder(
                context, begin, cfg.main_title, cfg.sub_title, maxOf(cfg.remainDay, 1), cfg.continous, REQUEST_CODE
            ).subscribe({ result ->
                if (result == 0) clearPending()
            }, { e ->
                Logger.logError("RemindScheduler", "schedule failed: ${e.message}")
            })
        } catch (e: IllegalStateException) {
            Logger.logError("RemindScheduler", "no calendar permission")
        }
    }

    /** Drops the reminder that waited for the permission. */
    fun cancel() = clearPending()

    private fun clearPending() {
        PrefsManager.getInstance().putString(KEY_REMIND_JSON, "")
    }
}
