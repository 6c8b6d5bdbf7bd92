/*
 * Holds a purchase item row's text views, looked up once by id. extraAmount alone is declared
 * nullable, so any code that reads it must null-check it, unlike the other four.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class PurchaseActItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
    val amount: TextView = itemView.findViewById(R.id.tv_amount)
    val totalAmount: TextView = itemView.findViewById(R.id.tv_total_amount)
    val discount: TextView = itemView.findViewById(R.id.tv_discount)
    val price: TextView = itemView.findViewById(R.id.tv_price)
    val extraAmount: TextView? = itemView.findViewById(R.id.tv_extra_amount)

}
