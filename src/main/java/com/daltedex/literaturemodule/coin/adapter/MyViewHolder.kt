/*
 * Draws one coupon row in one of three looks chosen by its status. Available rows can be selected,
 * while expired and used rows show a status icon in place of the select button. A click on an
 * available row toggles the button and passes the coupon or null to the callback.
 * CouponItemAdapter then rebinds, and the tick is finally set from selectedId. The discount
 * sentence gets a colored highlight, plus a custom font on newer Android, and the expiry time is
 * printed from Unix seconds.
 */
package com.daltedex.literaturemodule.coin.adapter

import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.view.VerticalDashView
import com.daltedex.literaturemodule.coin.bean.CouponRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MyViewHolder(item: View) : BaseViewHolder(item) {
    private val rootLayout: ConstraintLayout = item.findViewById(R.id.root)
    private val couponText: TextView = item.findViewById(R.id.tv_coupon)
    private val couponValueText: TextView = item.findViewById(R.id.tv_coupon_value)
    private val couponInfoText: TextView = item.findViewById(R.id.tv_coupon_info)
    private val expireText: TextView = item.findViewById(R.id.tv_coupon_expire_at)
    private val statusIcon: AppCompatImageView = item.findViewById(R.id.iv_status)
    val selectButton: AppCompatImageView = item.findViewById(R.id.cb_select_btn)
    private val dividerView: VerticalDashView = item.findViewById(R.id.view_divider)

    /**
     * A status other than the three handled leaves a recycled row's previous look in place; only
     * the value and expiry text are set in every case.
     */
    fun bind(data: CouponRecord, selectedId: Int, click: ((coupon: CouponRecord?) -> Unit)?) {
        when (data.status) {
            "available" -> {
                statusIcon.visibility = View.GONE
                selectButton.visibility = View.VISIBLE
                dividerView.setDashColor(Color.parseColor("#FFCD95"))
                rootLayout.setBackgroundResource(R.drawable.shape_coupon_item)
                rootLayout.setOnClickListener {
                    // The tick flips before the callback, so the new state decides whether the
                    // coupon or null is sent; the next bind resets it from selectedId.
                    selectButton.isSelected = !selectButton.isSelected
                    if (selectButton.isSelected) {
                        click?.invoke(data)
                    } else {
                        click?.invoke(null)
                    }
                }
                setCouponInfo("#1A1A1A", "#FF7900", data.maxDiscount)
                couponText.setTextColor(Color.parseColor("#FF7900"))
                couponValueText.setTextColor(Color.parseColor("#FF7900"))
                // Equality with selectedId decides the tick, so only the row matching the
                // adapter's stored id appears selected.
                selectButton.isSelected = data.couponId == selectedId
            }
            "expired" -> {
                statusIcon.visibility = View.VISIBLE
                selectButton.visibility = View.GONE
                rootLayout.setBackgroundResource(R.drawable.shape_coupon_item_expired)
                // Replacing the listener matters because a recycled view may still carry an
                // available row's toggle listener; used rows do the same below.
                rootLayout.setOnClickListener(ExpiredClickListener)
                dividerView.setDashColor(Color.parseColor("#C1C1C1"))
                setCouponInfo("#919191", "#919191", data.maxDiscount)
                couponText.setTextColor(Color.parseColor("#C1C1C1"))
                couponValueText.setTextColor(Color.parseColor("#C1C1C1"))
                statusIcon.setImageResource(R.drawable.ic_coupon_expired)
            }
            "used" -> {
                statusIcon.visibility = View.VISIBLE
                selectButton.visibility = View.GONE
                rootLayout.setBackgroundResource(R.drawable.shape_coupon_item)
                rootLayout.setOnClickListener(UsedClickListener)
                dividerView.setDashColor(Color.parseColor("#FFCD95"))
                setCouponInfo("#1A1A1A", "#FF7900", data.maxDiscount)
                couponText.setTextColor(Color.parseColor("#FF7900"))
                couponValueText.setTextColor(Color.parseColor("#FF7900"))
                statusIcon.setImageResource(R.drawable.ic_coupon_used)
            }
        }
        // A discount of 20 shows as "20%".
        couponValueText.text = "${data.maxDiscount.toString()}%"
        expireText.text = ResUtils.formatString(R.string.joy_coin_041, formatExpireTime(data.expireAt))
    }

    private fun setCouponInfo(textColor: String, highlightColor: String, discount: Int) {
        val allText = ResUtils.formatString(R.string.joy_coin_035, discount)
        val highlightText = ResUtils.formatString(R.string.joy_coin_040, discount)
        // indexOf returns -1 when the highlight text is not inside the full text, and the range
        // check below then leaves the whole sentence in the base color. If the highlight is found
        // at 5 with length 3, end is 8 and characters 5 to 7 are highlighted.
        val start = allText.indexOf(highlightText)
        val end = start + highlightText.length

        val spanText = SpannableString(allText)
        // The base color covers the whole text first, and the highlight span set later takes
        // precedence over its sub-range.
        spanText.setSpan(ForegroundColorSpan(Color.parseColor(textColor)), 0, allText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (start >= 0 && start < spanText.length && end <= spanText.length) {
            spanText.setSpan(ForegroundColorSpan(Color.parseColor(highlightColor)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The TypefaceSpan constructor that takes a Typeface exists only from API 28, so older
            // devices get the color highlight without the font change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                spanText.setSpan(TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_SemiBold.ttf")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        couponInfoText.text = spanText
    }

    private fun formatExpireTime(time: Long?): String {
        // Null or 0 gives an empty string, which is still passed into joy_coin_041. The value is
        // Unix seconds, multiplied by 1000 for Date and shown with seconds in the default time
        // zone.
        if (time == null || time == 0L) return ""
        val date = Date(time * 1000)
        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US)
        return sdf.format(date)
    }

    /**
     * Click listeners with empty bodies, so a tap on a used or expired row changes nothing.
     */
    private object UsedClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    private object ExpiredClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }
}
