/*
 * Holds the views of one book-coin package row for ActFestivalSkuAdapter.
 */
package com.daltedex.literaturemodule.welfare.festival.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class ActFestivalSkuViewHolder(itemView: View) : BaseViewHolder(itemView) {

    val amountView: TextView = itemView.findViewById(R.id.tv_amount)
    val totalAmountView: TextView = itemView.findViewById(R.id.tv_total_amount)
    val discountView: TextView = itemView.findViewById(R.id.tv_discount)
    val priceView: TextView = itemView.findViewById(R.id.tv_price)
    /**
     * It is nullable because findViewById returns null when the given layout has no such id.
     */
    val rewardAmountView: TextView? = itemView.findViewById(R.id.tv_reward_amount)

}
