/*
 * Binds each book-coin purchase SKU to a list item. The item is 190 dp wide, capped at half the
 * screen width. The cash-back block is shown only when the rate is positive. The counts, discount
 * and formatted price are then written into the views held by VipSkuViewHolder.
 */
package com.daltedex.literaturemodule.vip.adapter

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.literaturemodule.R
import app.util.dimen.DimenUtils

class VipSkuAdapter : BaseQuickAdapter<JLPurchaseSkuBookCoins, VipSkuViewHolder>(R.layout.item_vip_purchase_sku) {
  override fun convert(holder: VipSkuViewHolder, item: JLPurchaseSkuBookCoins?) {
    if (null == item) return

    val minW = ScreenUtil.getScreenWidth()
    var itemW = DimenUtils.dpToPx(190)
    val halfScreenWidth = (minW * 0.5).toInt()
    // If 190 dp is 570 px on a 1080 px screen, half the screen is 540 px, so the item is narrowed
    // to 540 px.
    if (halfScreenWidth.compareTo(itemW) < 0) {
      itemW = halfScreenWidth
    }
    holder.root.run {
      val params = layoutParams as RecyclerView.LayoutParams
      params.width = itemW
      layoutParams = params
    }

    if (item.cashBackRate > 0) {
      holder.clBack.visibility = View.VISIBLE

      holder.clBack.run {
        val params = layoutParams as ConstraintLayout.LayoutParams
        // The cash-back block is half of what remains after 18 dp is taken off the item width.
        params.width = (itemW - DimenUtils.dpToPx(18)) / 2
        layoutParams = params
      }
    } else {
      holder.clBack.visibility = View.GONE
    }

    with(holder) {
      tvTotalAmount.text = item.totalRewardCount.toString()
      // Null counts give null text instead of the string "null".
      tvNowAmount.text = item.bookCoinsCount?.toString()
      tvDailyAmount.text = item.extraCount?.toString()
      tvBackPercent.text = "${item.cashBackRate}%"
      tvDiscount.text = item.discountInfo
      tvPrice.text = ResUtils.formatString(R.string.joy_vip_018, item.gpSkuPrice ?: "")
    }
  }
}
