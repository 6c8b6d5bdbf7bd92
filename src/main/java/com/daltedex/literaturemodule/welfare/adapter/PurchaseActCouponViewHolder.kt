/*
 * Holds the coupon item's views for PurchaseActCouponAdapter, found by id once per holder.
 * couponLayout and titleIcon have their layout params changed on every bind, and the whole item
 * view is resized from the coupon width.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class PurchaseActCouponViewHolder(view: View) : BaseViewHolder(view) {
    val titleIcon: ImageView = view.findViewById(R.id.iv_title_icon)
    val title: TextView = view.findViewById(R.id.tv_title)
    val rate: TextView = view.findViewById(R.id.tv_rate)
    val percent: TextView = view.findViewById(R.id.tv_percent)
    val couponLayout: ConstraintLayout = view.findViewById(R.id.cl_coupon)
    val titleLayout: LinearLayout = view.findViewById(R.id.ll_title)
    val arrow: ImageView = view.findViewById(R.id.iv_arrow)
}
