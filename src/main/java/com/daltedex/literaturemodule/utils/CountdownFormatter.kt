package com.daltedex.literaturemodule.utils

/**
 * Countdown and date texts of the campaign screens, on DateTimeUtils' formats.
 */
object CountdownFormatter {
    /** hh:mm:ss of a number of seconds left. */
    fun formatSeconds(seconds: Number): String = DateTimeUtils.formatHoursMinutesSeconds(seconds.toLong())

    fun formatCountdown(seconds: Number): String = formatSeconds(seconds)

    /** The short date of a campaign's start or end. */
    fun formatDate(timestamp: Long?): String = DateTimeUtils.formatShortDate(timestamp)
}
