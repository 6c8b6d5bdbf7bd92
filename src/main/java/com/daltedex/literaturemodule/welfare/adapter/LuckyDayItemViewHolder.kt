/*
 * Holds one lucky-day row's views, looked up once per row. The amount, status and target views are
 * typed nullable and reached with safe calls, while LuckyDayItemAdapter uses the two banner views
 * directly.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class LuckyDayItemViewHolder(view: View) : BaseViewHolder(view) {

    val amountView: TextView? = view.findViewById<View>(R.id.tv_amount) as TextView?
    val statusView: ImageView? = view.findViewById<View>(R.id.iv_status) as ImageView?
    val targetView: TextView? = view.findViewById<View>(R.id.tv_target) as TextView?
    val bannerLeft = view.findViewById<View>(R.id.view_banner_left)
    val bannerRight = view.findViewById<View>(R.id.view_banner_right)
}
