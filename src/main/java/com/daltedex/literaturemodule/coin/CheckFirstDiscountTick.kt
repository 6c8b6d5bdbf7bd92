/*
 * Handles one tick of the first-discount countdown: at zero or below it cancels the job, releases
 * the delegate's listeners and dismisses the dialog; otherwise it writes zero-padded hours,
 * minutes and seconds into the countdown label's format string.
 */
package com.daltedex.literaturemodule.coin

import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate

internal fun BookCoinPayDialog.onCheckFirstDiscountTick(secondsLeft: Long) {
    if (secondsLeft <= 0L) {
        firstDiscountJob?.cancel()
        BookCoinDelegate.releaseListeners()
        dismissAllowingStateLoss()
        return
    }

    // For 3725 seconds this gives 1, 2 and 5, shown as 01, 02 and 05; hours above 99 keep all
    // their digits.
    val hour = secondsLeft / 3600
    val minutes = secondsLeft % 3600 / 60
    val seconds = secondsLeft % 3600 % 60

    val hourText = if (hour >= 10) "$hour" else "0$hour"
    val minuteText = if (minutes >= 10) "$minutes" else "0$minutes"
    val secondText = if (seconds >= 10) "$seconds" else "0$seconds"

    view?.findViewById<DDinProSemiBoldTextView>(R.id.tv_first_discount_countdown)?.text =
        ResUtils.formatString(R.string.joy_first_discount_v2_010, hourText, minuteText, secondText)
}
