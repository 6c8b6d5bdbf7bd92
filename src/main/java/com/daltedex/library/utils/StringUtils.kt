package com.daltedex.library.utils

import kotlin.math.roundToInt

/** Small string and number helpers. */
object StringUtils {
    @JvmStatic
    fun nullToEmpty(text: String?): String = text ?: ""

    /** Text to Long; null, blank or non-numeric text gives 0. */
    @JvmStatic
    fun parseLong(text: String?): Long = text?.trim()?.toLongOrNull() ?: 0L

    /** Rounds to the nearest whole number (half up). */
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()
}
