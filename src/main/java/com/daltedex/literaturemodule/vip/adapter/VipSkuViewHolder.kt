/*
 * Looks up the root layout, six text views and the cash-back container of a purchase SKU item
 * once, when the holder is created. VipSkuAdapter can then set them on each bind without searching
 * the view tree again.
 */
package com.daltedex.literaturemodule.vip.adapter

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R

class VipSkuViewHolder(view: View) : BaseViewHolder(view) {
  val root: ConstraintLayout = view.findViewById(R.id.root)
  val tvTotalAmount: TextView = view.findViewById(R.id.tv_total_amount)
  val tvNowAmount: TextView = view.findViewById(R.id.tv_now_amount)
  val tvBackPercent: TextView = view.findViewById(R.id.tv_back_percent)
  val tvDailyAmount: TextView = view.findViewById(R.id.tv_daily_amount)
  val tvPrice: TextView = view.findViewById(R.id.tv_price)
  val tvDiscount: TextView = view.findViewById(R.id.tv_discount)
  val clBack: ConstraintLayout = view.findViewById(R.id.cl_back)
}
