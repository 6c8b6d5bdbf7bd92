/*
 * Creates, finds and deletes device calendar events through the CalendarContract content provider
 * to set up a daily recurring reminder. scheduleCalendarReminder checks the write permission, then
 * wraps AddCalendarEventMapper in an Observable. That mapper calls hasEventWithTitle,
 * deleteEventsByTitle and insertCalendarEvent in that order. insertCalendarEvent needs a calendar
 * account from findCalendarId, and it adds an event row and then a reminder row tied to that
 * event's id.
 */
package com.daltedex.literaturemodule.utils

import android.Manifest
import android.content.Context
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.daltedex.literaturemodule.global.logger.Logger
import io.reactivex.Observable
import com.daltedex.library.utils.rx.LifecycleTransformers
import java.util.Calendar

object CalendarReminderUtils {

    private val CALENDARS_URI =
        CalendarContract.Calendars.CONTENT_URI
    private val EVENTS_URI =
        CalendarContract.Events.CONTENT_URI
    private val REMINDERS_URI =
        CalendarContract.Reminders.CONTENT_URI

    /**
     * @return ID of the first calendar, else -1 if there is none
     */
    private fun queryFirstCalendarId(context: Context): Int {
        // A null cursor returns -1 at once; the finally block below closes a non-null cursor on
        // every path.
        val cursor =
            context.contentResolver.query(CALENDARS_URI, null, null, null, null)
                ?: return -1

        try {
            if (cursor.count <= 0) {
                /* NONE */
            } else {
                // Only the first row in the provider's default order is used, so with several
                // accounts the event goes to whichever calendar comes first.
                cursor.moveToFirst()
                return cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID))
            }
        } finally {
            cursor.close()
        }

        return -1
    }

    private fun findCalendarId(context: Context): Int {
        val ret = queryFirstCalendarId(context)
        // Every negative value becomes -1, so callers only need to test for a value below zero.
        return if (ret < 0) -1 else ret
    }

    fun scheduleCalendarReminder(
        context: Context,
        beginTime: Calendar,
        title: String,
        subTitle: String,
        count: Int,
        durationMinutes: Int,
        code: Int
    ): Observable<Int> {

        // The check runs when this method is called, so a denied permission throws to the caller
        // rather than arriving through the stream's error path.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_DENIED
        ) {
            throw IllegalStateException("No permission android.permission.WRITE_CALENDAR")
        }

        // The mapper ignores the emitted value and uses the Calendar given to its constructor. It
        // runs on the io thread, ahead of the switch to main.
        return Observable.just(beginTime)
            .map(
                AddCalendarEventMapper(
                    context, title, subTitle,
                    beginTime, count, durationMinutes, code
                )
            )
            .compose(LifecycleTransformers.ioMainTransformer())
            .compose(LifecycleTransformers.bindUntilDestroy(context))
    }

    internal fun deleteEventsByTitle(context: Context, title: String) {
        // This queries all events with no selection and filters titles in code.
        val cursor = (context ?: return)
            .contentResolver.query(EVENTS_URI, null, null, null, null) ?: return

        try {

            if (cursor.count > 0) {
                cursor.moveToFirst()

                while (!cursor.isAfterLast) {

                    val _title =
                        cursor.getString(cursor.getColumnIndex(CalendarContract.Events.TITLE))
                    // An empty title never matches, so a blank title deletes nothing.
                    if (!TextUtils.isEmpty(title) && title == _title) {

                        val id = cursor.getInt(cursor.getColumnIndex(CalendarContract.Events._ID))
                        val uri = ContentUris.withAppendedId(EVENTS_URI, id.toLong())

                        // Each match is deleted through its own id URI; a result of -1 stops the
                        // scan and leaves any later matches in place.
                        when (context.contentResolver.delete(uri, null, null)) {
                            -1 -> return
                        }
                    }

                    cursor.moveToNext()
                }
            }
        } finally {
            cursor.close()
        }
    }

    /**
     * @return true if event exist
     */
    fun hasEventWithTitle(context: Context, title: String): Boolean {
        // Unlike deleteEventsByTitle, the title match here runs inside the provider as a bound
        // selection argument.
        val cur = context.contentResolver.query(
            EVENTS_URI, arrayOf(CalendarContract.Events.TITLE),
            "${CalendarContract.Events.TITLE} = ?", arrayOf(title), null
        )

        return cur?.let {
            (it.count > 0).also {
                cur.close()
            }
        } ?: false
    }


    /**
     * @return 0: success. (-1: failed, no calendar account) (-2: failed, event not inserted)
     * (-3: failed, reminder not inserted)
     */
    internal fun insertCalendarEvent(
        context: Context,
        title: String,
        subTitle: String,
        calendar: Calendar,
        count: Int,
        durationMinutes: Int,
        code: Int
    ): Int {

        val calId = findCalendarId(context)
        if (calId < 0) {
            Logger.logError("CalendarReminderUtils", "No system calendar account...")
            return -1
        }

        // The start time comes from the passed Calendar. The next block moves that same Calendar
        // object 30 days later, so a caller that reuses it sees the moved time.
        val startTime = calendar.time.time
        val endTime = run {
            calendar.timeInMillis = startTime + 30L * 24 * 60 * 60 * 1000
            calendar.time.time
        }

        val event = ContentValues()
        event.put(CalendarContract.Events.TITLE, title)
        event.put(CalendarContract.Events.DESCRIPTION, subTitle)
        event.put(CalendarContract.Events.CALENDAR_ID, calId)
        event.put(CalendarContract.Events.DTSTART, startTime)
        event.put(CalendarContract.Events.DTEND, null as Int?)
        event.put(CalendarContract.Events.HAS_ALARM, 1)
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai")
        // A recurring event uses DURATION rather than DTEND. For example, durationMinutes 30 gives
        // "PT30M", and count 7 gives seven daily occurrences from the start.
        event.put(CalendarContract.Events.DURATION, "PT" + durationMinutes + "M")
        event.put(CalendarContract.Events.RRULE, "FREQ=DAILY;COUNT=" + count)

        val newEvent = context.contentResolver.insert(EVENTS_URI, event) ?: return -2

        // The new row's id is the last path segment of the returned URI, and it links the reminder
        // to this event.
        val id = ContentUris.parseId(newEvent)

        /*** 插入提醒  */
        val values = ContentValues()
        // One alert-type reminder is attached, set to fire one minute before each occurrence.
        values.put(CalendarContract.Reminders.EVENT_ID, id)
        //提前分钟
        values.put(CalendarContract.Reminders.MINUTES, 1)
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)

        // If the reminder insert fails, the event row created above is kept and -3 is returned.
        val uri = context.contentResolver.insert(REMINDERS_URI, values) ?: return -3

        return 0
    }
}
