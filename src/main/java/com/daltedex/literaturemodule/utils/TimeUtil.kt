package com.daltedex.literaturemodule.utils

/**
 * Countdown texts of the reward dialogs, on DateTimeUtils' formats.
 */
object TimeUtil {
    /** hh:mm:ss of a number of seconds left. */
    fun format(seconds: Number): String = DateTimeUtils.formatHoursMinutesSeconds(seconds.toLong())

    fun formatCountDown(seconds: Number): String = format(seconds)
}
