/*
 * Looks up the tag, time and amount text views of one coin-detail row once, so
 * BookCoinDetailAdapter can bind them directly.
 */
package com.daltedex.literaturemodule.coin

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.literaturemodule.R

class BookCoinDetailViewHolder(item: View): RecyclerView.ViewHolder(item) {
    val tagView = item.findViewById<TextView>(R.id.tv_coin_tag)
    val timeView = item.findViewById<TextView>(R.id.tv_coin_time)
    val costView = item.findViewById<TextView>(R.id.tv_coin_cost)
}
