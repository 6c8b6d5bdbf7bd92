/*
 * Fills a SKU row and takes one of two paths, chosen by product type. Subscriptions hide the
 * original price, show a period suffix and a per-day price tip, and wire the tip icon to the
 * caller's callback. bindPeriod may then overwrite the day count set earlier. Other products hide
 * the tip and the period, and show a struck-through original price only when an original product
 * id exists. Every view is looked up as nullable, so a layout without one of these views skips
 * that step.
 */
package com.daltedex.literaturemodule.coin.adapter

import android.graphics.Paint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DateTimeUtils

class SubDlgSkuViewHolder(view: View) : BaseViewHolder(view) {

    private val priceView: TextView? = view.findViewById(R.id.tvPrice)
    private val originPriceView: TextView? = view.findViewById(R.id.tvOriginPrice)
    private val durationView: TextView? = view.findViewById(R.id.tvDuration)
    private val popView: TextView? = view.findViewById(R.id.tvPop)
    private val periodView: TextView? = view.findViewById(R.id.tvPeriod)

    private val tipLayout: LinearLayout? = view.findViewById(R.id.ll_sub_sku_tip)
    private val dailyTipView: TextView? = view.findViewById(R.id.tv_sub_daily_tip)
    private val tipIcon: ImageView? = view.findViewById(R.id.iv_sub_tips)
    private val unitView: TextView? = view.findViewById(R.id.tvUnit)

    fun bind(sub: JLPurchaseSkuBookCoins, callback: (() -> Unit)?) {
        if (sub.discountInfo.isNullOrEmpty()) {
            popView?.visibility = View.GONE
        } else {
            popView?.text = sub.discountInfo
            popView?.visibility = View.VISIBLE
        }
        priceView?.text = sub.gpSkuPrice
        // duration is in seconds; 86400 seconds per day
        val days = (sub.duration / 86400).toInt()
        if (days > 1) {
            durationView?.text = ResUtils.formatString(R.string.joy_no_ad_card_007, days)
        } else {
            durationView?.text = ResUtils.formatString(R.string.joy_no_ad_card_006, days)
        }
        // product type 2 is a subscription
        if (sub.productType == 2) {
            originPriceView?.visibility = View.GONE
            val text = DateTimeUtils.formatDurationSuffix(sub.doGetSubPeriod())
            // An empty suffix hides the period label instead of leaving it blank.
            if (text.isEmpty()) {
                periodView?.visibility = View.GONE
            } else {
                periodView?.text = text
                periodView?.visibility = View.VISIBLE
            }
            // Runs after the day count above, so for subscriptions its text replaces what
            // durationView was given there.
            bindPeriod(sub)
            tipLayout?.visibility = View.VISIBLE
            dailyTipView?.text = ResUtils.formatString(
                R.string.joy_no_ad_card_035,
                sub.doGetSubDailyPrice()
            )
            // A new listener is set on each bind, replacing the one from the row's previous item.
            tipIcon?.setOnClickListener(ClickListener(callback))
        } else {
            tipLayout?.visibility = View.GONE
            periodView?.visibility = View.GONE
            if (sub.originProductId.isNullOrBlank()) {
                originPriceView?.visibility = View.GONE
            } else {
                originPriceView?.visibility = View.VISIBLE
                originPriceView?.text = sub.originGPSkuPrice
                originPriceView?.paint?.let {
                    // Assigning flags replaces the paint's other flags, leaving only
                    // strike-through and anti-alias.
                    it.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                }
            }
        }
    }

    /**
     * Without a formatted period it falls back to the same day count taken from duration. English
     * and Spanish show the whole formatted text. Other languages split the period into a number
     * and a unit, shown in separate views.
     */
    private fun bindPeriod(data: JLPurchaseSkuBookCoins) {
        val text = DateTimeUtils.formatDurationText(data.doGetSubPeriod())
        if (text.isNullOrEmpty()) {
            val days = (data.duration / 86400).toInt()
            if (days > 1) {
                durationView?.text = ResUtils.formatString(R.string.joy_no_ad_card_007, days)
            } else {
                durationView?.text = ResUtils.formatString(R.string.joy_no_ad_card_006, days)
            }
        } else if (LanguageManager.isEnglishOrSpanish()) {
            durationView?.text = text
        } else {
            // unitView is written only here, so on the other paths it keeps whatever text the
            // layout or an earlier bind left in it.
            val pair = DateTimeUtils.parseDurationWithUnit(data.doGetSubPeriod())
            durationView?.text = pair.first.toString()
            unitView?.text = pair.second
        }
    }

    /**
     * Holds the nullable callback, so a null callback gives a listener that does nothing when
     * tapped.
     */
    private class ClickListener(private val callback: (() -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View?) {
            callback?.invoke()
        }
    }
}
