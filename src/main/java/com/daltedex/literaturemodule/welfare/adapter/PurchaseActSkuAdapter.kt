/*
 * Binds one coin-pack purchase option per row: the base coin count struck through, the total
 * reward, the price and a bonus tag whose background marks packs at or above the delegate's
 * maximum bonus percent. Taps on the price pass a one-second double-click check before reaching
 * clickListener, which the owner sets.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.graphics.Paint
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.welfare.delegate.PurchaseActDelegate

class PurchaseActSkuAdapter(layoutResId: Int) : BaseQuickAdapter<JLPurchaseSkuBookCoins, PurchaseActItemViewHolder>(layoutResId) {

    var clickListener: ((JLPurchaseSkuBookCoins) -> Unit)? = null

    override fun convert(holder: PurchaseActItemViewHolder, coins: JLPurchaseSkuBookCoins?) {
        coins?.let {
            holder.amount.text = "${coins.bookCoinsCount ?: 0}"
            // Assigning paintFlags replaces all flags, leaving just strike-through and
            // anti-aliasing.
            holder.amount.paintFlags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            holder.totalAmount.text = "${coins.totalRewardCount}"
            holder.price.text = coins.gpSkuPrice
            holder.discount.text = "+${coins.discountInfo}"
            // A null base counts as 0. The percent below floors by integer division, so 25 extra
            // on 100 base gives 25 and 1 extra on 3 gives 33, while a base of 0 gives 0 instead of
            // dividing by zero.
            val bookCoinsCount = coins.bookCoinsCount ?: 0
            // bonus share of the base coins, in percent
            val percent = if (bookCoinsCount > 0) {
                (coins.extraCount ?: 0) * 100 / bookCoinsCount
            } else {
                0
            }
            // The elvis binds tighter than >=, so with no entity the threshold is 0 and every row
            // gets the max tag.
            if (percent >= PurchaseActDelegate.getEntity()?.maxPercent ?: 0) {
                holder.discount.setBackgroundResource(R.drawable.purchase_act_sku_tag_max)
            } else {
                holder.discount.setBackgroundResource(R.drawable.purchase_act_sku_tag)
            }
            // A new listener per bind keeps a recycled holder tied to the item it currently shows.
            holder.price.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (DoubleClickChecker.isDoubleClick(1000L, view)) {
                        return
                    }
                    clickListener?.invoke(coins)
                }
            })
            // The else branch hides the view so a recycled row drops a previous pack's value, and
            // the calls are skipped when extraAmount is null.
            if (coins.extraCount2 > 0) {
                holder.extraAmount?.text = "+${coins.extraCount2}"
                holder.extraAmount?.visibility = View.VISIBLE
            } else {
                holder.extraAmount?.visibility = View.GONE
            }
        }
    }
}
