/*
 * Handles one tick of the no-ad card countdown: at zero or below it reinitialises the card UI
 * through initNoAdCardUi and then cancels the job; otherwise it writes zero-padded hours, minutes
 * and seconds into three separate labels.
 */
package com.daltedex.literaturemodule.coin

import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.literaturemodule.R

internal fun BookCoinPayDialog.onNoAdCardTick(secondsLeft: Long) {
    if (secondsLeft <= 0L) {
        initNoAdCardUi()
        noAdCountdownJob?.cancel()
        return
    }

    val hour = secondsLeft / 3600
    val minutes = secondsLeft % 3600 / 60
    val seconds = secondsLeft % 3600 % 60

    val hourText = if (hour >= 10) "$hour" else "0$hour"
    val minuteText = if (minutes >= 10) "$minutes" else "0$minutes"
    val secondText = if (seconds >= 10) "$seconds" else "0$seconds"

    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvHour)?.text = hourText
    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvMin)?.text = minuteText
    view?.findViewById<ManropeSemiBoldTextView>(R.id.tvSec)?.text = secondText
}
