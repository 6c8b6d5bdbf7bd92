/*
 * Shows a coin bonus banner and reports its use to analytics. showBonus stores the amount and
 * renders it into an HTML-formatted message. It then marks the banner as shown in AppStateCache,
 * makes the view visible and reports a show event with source 9. Taps on the close icon or the
 * card report a click event with action 2 or 1 and call the listener. The view never hides itself,
 * so the listener handles dismissal.
 */
package com.daltedex.literaturemodule.book.read.view

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R

class ReadNotiPushView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Holds the amount from the last showBonus call so a card tap passes the same value. It is 0
     * if the card is tapped before any showBonus.
     */
    private var coinAmount = 0
    private var listener: BonusPushListener? = null

    interface BonusPushListener {
        fun onBonusClick(coinAmount: Int)
        fun onClose()
    }

    init {
        inflate(context, R.layout.view_noti_bonus_push, this)

        bindListeners()
    }

    fun showBonus(coinAmount: Int) {
        this.coinAmount = coinAmount
        // Html.fromHtml parses any markup in the formatted joy_coin_031 string, so the amount can
        // be styled inside the message.
        findViewById<ManropeRegularTextView>(R.id.tv_msg)?.text = Html.fromHtml(
            ResUtils.formatString(
                R.string.joy_coin_031,
                coinAmount
            )
        )
        AppStateCache.setNotiBonusPushShow(true)
        visibility = View.VISIBLE
        // 0x9 equals 9, the same source value sent with the click events below.
        EventReporter.reportValue("notification_show", "source", 0x9)
    }

    private fun bindListeners() {
        findViewById<AppCompatImageView>(R.id.iv_close)?.setOnClickListener {
            EventReporter.reportPath("notification_click", mapOf("source" to 9, "action" to 2))
            listener?.onClose()
        }
        // A card tap passes the stored amount, not a value read back from the text.
        findViewById<CardView>(R.id.cv_container)?.setOnClickListener {
            EventReporter.reportPath("notification_click", mapOf("source" to 9, "action" to 1))
            listener?.onBonusClick(coinAmount)
        }
    }

    fun setListener(listener: BonusPushListener) {
        this.listener = listener
    }
}
