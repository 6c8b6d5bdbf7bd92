/*
 * Fills one coin-package row from a purchase SKU: coin count, price and an optional discount badge
 * whose look depends on the SKU type. bind first resets the badge and the container to their
 * default look, because a recycled row still carries the previous SKU's styling. The branch for
 * the type then overrides only what differs. The coupon label is hidden, then passed to
 * CouponAnimHelper with the SKU id.
 */
package com.daltedex.literaturemodule.coin.adapter

import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.anim.CouponAnimHelper

class SkuViewHolder(view: View) : BaseViewHolder(view) {

    private val countView: TextView = view.findViewById(R.id.sku_coins)
    private val couponView: TextView = view.findViewById(R.id.sku_coupons)
    private val priceView: TextView = view.findViewById(R.id.sku_price)
    private val badgeView: TextView = view.findViewById(R.id.sku_badge)
    private val container: ConstraintLayout = view.findViewById(R.id.sku_container)

    fun bind(sku: JLPurchaseSkuBookCoins, couponHelper: CouponAnimHelper) {
        // Reset every time, since only type "101" changes the container and the text colour and
        // icon are only set for some types.
        container.setBackgroundResource(R.drawable.shape_book_coin_dlg_sku)
        badgeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        badgeView.setTextColor(Color.parseColor("#FFFFFF"))
        badgeView.setBackgroundResource(R.drawable.shape_book_coin_dlg_badge)
        // A null or empty discountInfo hides the badge, so none of the type styling below runs.
        if (sku.discountInfo.isNullOrEmpty()) {
            badgeView.visibility = View.GONE
        } else {
            badgeView.visibility = View.VISIBLE
            badgeView.text = sku.discountInfo
            // For "103" and any unknown type, the discountInfo text set above is replaced by a
            // formatted string built from discountOff. "102" and "101" keep discountInfo as the
            // badge text.
            when (sku.type) {
                "103" -> {
                    badgeView.setBackgroundResource(R.drawable.shape_book_coin_dlg_badge_pro)
                    badgeView.text = ResUtils.formatString(
                        R.string.joy_coin_039,
                        sku.discountOff
                    )
                }
                "102" -> {
                    badgeView.setBackgroundResource(R.drawable.shape_book_coin_dlg_badge_last_buy)
                    badgeView.setTextColor(Color.parseColor("#1A1A1A"))
                }
                "101" -> {
                    badgeView.setBackgroundResource(R.drawable.shape_book_coin_dlg_badge_lowest)
                    badgeView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_sku_badge_like,
                        0,
                        0,
                        0
                    )
                    // This is the only branch that changes the row background, which is why the
                    // container is reset at the top of bind.
                    container.setBackgroundResource(R.drawable.shape_book_coin_dlg_sku_red)
                }
                else -> {
                    badgeView.text =
                        ResUtils.formatString(R.string.joy_coin_039, sku.discountOff)
                }
            }
        }
        countView.text = sku.totalRewardCount.toString()
        priceView.text = sku.gpSkuPrice
        // Hidden first, so a recycled row does not keep the previous SKU's coupon before the
        // helper handles it.
        couponView.visibility = View.GONE
        couponHelper.bindRelateCoupon(sku.skuId, couponView)
    }
}
