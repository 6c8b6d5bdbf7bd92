package com.dorvitec.business.dpro

/** What the app runs on the polling ticks of the :dpro1 process (see ProcessMainService). */
interface DproPolicy {
    /** Every tick (3 s). */
    fun onPolling()

    /** Once a day: [strict] for the 24-hour cycle, false for the calendar-day cycle. */
    fun onPollingByDay(strict: Boolean)
}
