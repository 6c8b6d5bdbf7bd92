/*
 * Turns counts into short display strings. At the language-dependent threshold from
 * NumberFormatUtils, a count switches to a scaled value, and the labels come from string
 * resources.
 */
package com.daltedex.literaturemodule.utils

import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import java.math.BigDecimal

object CountFormatUtils {

/**
 * Returns the length of the formatted number and the display text of [count];
 * from the unit threshold on, the count is shortened with one decimal and a unit label.
 */
fun formatCountPair(count: Int): Pair<Int, String> {
    val unit = NumberFormatUtils.getUnitThreshold()
    return when {
        // Below the threshold the digits are shown unchanged; for example, 987 gives (3, "987").
        count < unit -> count.toString().length to count.toString()
        else -> {
            // With a threshold of 10000, 12345 becomes 1.2345, rounds half up to 1.2 and yields
            // (3, "1.2" plus the label). The length does not count the label.
            val convResult =
                BigDecimal(count.toDouble() / unit).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
            NumberFormatUtils.formatDouble(convResult).run {
                this.length to this.plus(ResUtils.getString(R.string.joy_label_009))
            }
        }
    }
}


fun formatLongDetail(len: Long): String {
    val unit = NumberFormatUtils.getUnitThreshold()
    return when {
        // At or above the threshold, integer division truncates; for example, 25999 with a
        // threshold of 10000 passes 2.
        len < unit.toLong() -> String.format(ResUtils.getString(R.string.joy_detail_012), NumberFormatUtils.formatLong(len))
        else -> String.format(ResUtils
            .getString(R.string.joy_detail_013), NumberFormatUtils.formatLong(len / unit.toLong()))
    }
}

fun formatIntLabel(count: Int): String {
    val unit = NumberFormatUtils.getUnitThreshold()
    return when {
        // Zero and negative counts give an empty string.
        count < 1 -> ""
        count < unit -> count.toString() + ResUtils.getString(R.string.joy_label_007)
        else -> NumberFormatUtils.formatInt(count / unit) + ResUtils.getString(R.string.joy_label_008)
    }
}

fun formatLongLabel(count: Long): String {
    val unit = NumberFormatUtils.getUnitThreshold()
    return when {
        count < 1 -> ""
        count < unit -> count.toString()
        else -> {
            val convResult =
                BigDecimal(count.toDouble() / unit).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
            NumberFormatUtils.formatDouble(convResult) + ResUtils.getString(R.string.joy_label_006)
        }
    }
}

    fun format(count: Long): String = formatLongLabel(count)

    fun format(count: Int): String = formatIntLabel(count)
}
