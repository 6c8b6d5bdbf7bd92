/*
 * Shows a list of coin transaction records in a RecyclerView, one row per record. addDetails
 * appends to the list and refreshes it, while setDetails swaps the list reference. getItemCount
 * and onBindViewHolder both read that same list. Each row shows either a signed coin amount or a
 * day count, a label chosen from the record's tag, and a formatted time.
 */
package com.daltedex.literaturemodule.coin

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.bean.BookCoinDetail
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

class BookCoinDetailAdapter(private val context: Context) : RecyclerView.Adapter<BookCoinDetailViewHolder>() {
    /**
     * Null until the first non-empty addDetails or any setDetails call; getItemCount counts null
     * as zero rows.
     */
    private var details: ArrayList<BookCoinDetail>? = null

    override fun getItemCount(): Int {
        return details?.size ?: 0
    }

    fun addDetails(list: ArrayList<BookCoinDetail>?) {
        // Null or empty input returns before notifyDataSetChanged, so the list is not created and
        // the view is not refreshed.
        if (list.isNullOrEmpty()) return
        if (details == null) {
            details = ArrayList()
        }
        details?.addAll(list)
        notifyDataSetChanged()
    }

    fun setDetails(list: ArrayList<BookCoinDetail>?){
        // Keeps the caller's list object itself, so later addDetails calls append into that same
        // list.
        details = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookCoinDetailViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_book_coin_detail, parent, false)
        return BookCoinDetailViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookCoinDetailViewHolder, position: Int) {
        val detail = details?.getOrNull(position)
        if (detail != null) {
            val coin = detail.amount ?: 0
            val isNoAdCard = detail.coinType == "no_ad_card"
            holder.costView?.text = if (isNoAdCard) {
                // For this type the amount is read as seconds and rounded up to whole days: 90000
                // gives 1.04 and then 2, while 86400 gives exactly 1. Only day > 1 uses
                // joy_no_ad_card_030; 1, 0 and negative values use _029.
                val day = ceil(coin.toFloat() / (24 * 60 * 60)).toInt()
                if (day > 1) {
                    ResUtils.formatString(R.string.joy_no_ad_card_030, day)
                } else {
                    ResUtils.formatString(R.string.joy_no_ad_card_029, day)
                }
            } else {
                // Negative amounts already carry a minus sign from toString, and zero shows as
                // plain 0.
                if (coin > 0) "+$coin" else "$coin"
            }
            // No-ad-card rows always get the first color, whatever the sign of the amount.
            holder.costView?.setTextColor(when {
                isNoAdCard -> Color.parseColor("#FF7900")
                coin > 0 -> Color.parseColor("#FF7900")
                else -> Color.parseColor("#1A1A1A")
            })
            // Known tags map to fixed strings; any other tag shows the record's own coinTagName.
            holder.tagView?.text = when (detail.coinTag) {
                "joylit_episode_unlock" -> ResUtils.getString2(R.string.joy_coin_026)
                "joylit_unlock" -> ResUtils.getString2(R.string.joy_coin_016)
                "joylit_UCoupon_reward" -> ResUtils.getString2(R.string.joy_unlock_ticket_024)
                "purchase" -> ResUtils.getString2(R.string.joy_coin_015)
                "no_ad_card_buy" -> ResUtils.getString2(R.string.joy_no_ad_card_005)
                else -> detail.coinTagName
            }
            holder.timeView?.text = formatTime(detail.createTimeUnix)
        }
    }

    private fun formatTime(time: Long?): String {
        // Null or 0 shows no time. The value is in seconds, hence the factor of 1000, and it is
        // printed in the device's default time zone.
        if (time == null || time == 0L) return ""
        val date = Date(time * 1000)
        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.US)
        return sdf.format(date)
    }
}
