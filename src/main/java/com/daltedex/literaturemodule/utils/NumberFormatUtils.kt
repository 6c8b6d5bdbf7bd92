/*
 * Chooses the count threshold and the number formatting by language. English and Spanish use 1000
 * and US-style grouping, while every other language uses 10000 and plain toString output.
 */
package com.daltedex.literaturemodule.utils

import com.daltedex.library.utils.LanguageManager
import java.text.NumberFormat
import java.util.Locale

object NumberFormatUtils {

    // 中文显示成4位数后加万，英文显示成3位数后加千
    fun getUnitThreshold(): Int {
        return if (LanguageManager.isEnglishOrSpanish()) 1000 else 10000
    }

    fun formatInt(value: Int): String {
        return when {
            LanguageManager.isEnglishOrSpanish() -> {
                // US formatting adds comma grouping; for example, 1234567 becomes "1,234,567".
                NumberFormat.getInstance(Locale.US).format(value)
            }
            else -> value.toString()
        }
    }

    fun formatLong(value: Long): String {
        return when {
            LanguageManager.isEnglishOrSpanish() -> {
                NumberFormat.getInstance(Locale.US).format(value)
            }
            else -> value.toString()
        }
    }

    fun formatDouble(value: Double): String {
        return when {
            LanguageManager.isEnglishOrSpanish() -> {
                // US formatting also drops trailing zeros, so 1.0 prints as "1", where the
                // toString branch gives "1.0".
                NumberFormat.getInstance(Locale.US).format(value)
            }
            else -> value.toString()
        }
    }
}
