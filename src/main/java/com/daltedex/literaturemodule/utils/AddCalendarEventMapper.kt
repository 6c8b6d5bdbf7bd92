/*
 * Runs as an RxJava map step that replaces any events with the same title by one new recurring
 * calendar event, then emits the insert's result code. The emitted Calendar is not read; the
 * constructor's values are.
 */
package com.daltedex.literaturemodule.utils

import android.content.Context
import com.daltedex.library.utils.ToastUtils
import com.daltedex.literaturemodule.global.logger.Logger
import io.reactivex.functions.Function
import java.util.Calendar

internal class AddCalendarEventMapper(
    context: Context,
    private val title: String,
    private val subTitle: String,
    private val calendar: Calendar,
    private val count: Int,
    private val durationMinutes: Int,
    private val code: Int
) : Function<Calendar, Int> {

    private val context: Context = context

    override fun apply(it: Calendar): Int {

        // Removing events with this exact title first keeps repeated scheduling from stacking
        // duplicate reminders.
        if (CalendarReminderUtils.hasEventWithTitle(context, title)) {
            Logger.logWarning("CalendarReminderUtils", "Delete existing calendar reminders...")
            CalendarReminderUtils.deleteEventsByTitle(context, title)
        }

        val result = CalendarReminderUtils.insertCalendarEvent(
            context, title, subTitle, calendar, count,
            durationMinutes, code
        )

        Logger.logDebug("CalendarReminderUtils", "addCalendarEvent result $result")

        // The toast appears only for this one code value, and it shows whatever the result was.
        if (399 == code) {
            ToastUtils.showToast("已开启提醒")
        }

        return result
    }
}
