/*
 * Binds purchasable book-coin packages in the festival layout. Each row shows the base amount
 * struck through, the total, the price and a bonus tag. The tag's style and visibility come from
 * the bonus percentage, compared with the festival settings that ActFestivalDelegate returns.
 * Price clicks are filtered and then passed to a listener, together with the row position.
 */
package com.daltedex.literaturemodule.welfare.festival.adapter

import android.graphics.Paint
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.bean.WelfareActThanksGiving
import com.daltedex.literaturemodule.welfare.festival.ActFestivalDelegate

class ActFestivalSkuAdapter(
    layoutResId: Int
) : BaseQuickAdapter<JLPurchaseSkuBookCoins, ActFestivalSkuViewHolder>(layoutResId) {

    /**
     * Set through setOnSkuClickListener. While it is null, price clicks do nothing.
     */
    private var clickListener: ((position: Int, skuBookCoins: JLPurchaseSkuBookCoins?) -> Unit)? = null

    fun setOnSkuClickListener(listener: ((position: Int, skuBookCoins: JLPurchaseSkuBookCoins?) -> Unit)?) {
        clickListener = listener
    }

    override fun convert(holder: ActFestivalSkuViewHolder, skuBookCoins: JLPurchaseSkuBookCoins?) {
        skuBookCoins?.run {
            // The festival settings are read again on every bind, so a change shows up the next
            // time a row is bound.
            val thanksGiving: WelfareActThanksGiving? = ActFestivalDelegate.getThanksGiving()
            holder.amountView.text = skuBookCoins.bookCoinsCount?.toString() ?: "0"
            holder.amountView.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            holder.totalAmountView.text = skuBookCoins.totalRewardCount.toString()
            holder.priceView.text = skuBookCoins.gpSkuPrice
            holder.discountView.text = "+" + skuBookCoins.discountInfo
            val baseCoins = skuBookCoins.bookCoinsCount ?: 0
            // The bonus percentage uses integer division, for example extra 35 on base 100 gives
            // 35, and extra 33 on base 200 gives 16. A missing or zero base gives 0, which avoids
            // dividing by zero.
            val percent = if (baseCoins > 0) {
                val extraCoins = skuBookCoins.extraCount ?: 0
                extraCoins * 100 / baseCoins
            } else {
                0
            }
            // With no festival settings the threshold falls to 0, so every package gets the max
            // tag style.
            if (percent >= (thanksGiving?.maxPercent ?: 0)) { //最大折扣
                holder.discountView.setBackgroundResource(R.drawable.purchase_act_sku_tag_max)
            } else {
                holder.discountView.setBackgroundResource(R.drawable.purchase_act_sku_tag)
            }
            // A zero percentage hides the tag even though its text and background were set above.
            if (percent > 0) {
                holder.discountView.visibility = View.VISIBLE
            } else {
                holder.discountView.visibility = View.GONE
            }
            holder.priceView.setOnClickListener { v ->
                // ignore repeated clicks within 1 second
                if (DoubleClickChecker.isDoubleClick(1000L, v)) {
                    return@setOnClickListener
                }
                // layoutPosition is read when the click happens, not when the row is bound, so it
                // follows any moves in the list.
                clickListener?.invoke(holder.layoutPosition, skuBookCoins)
            }
            // Reward counts are matched to packages by position. A missing list or an index past
            // its end shows 0, and layouts without this view skip it.
            holder.rewardAmountView?.text =
                (thanksGiving?.skuTurkeyNumList?.getOrNull(holder.layoutPosition) ?: 0).toString()
        }

    }

}
