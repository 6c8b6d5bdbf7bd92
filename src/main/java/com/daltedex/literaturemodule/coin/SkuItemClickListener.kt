/*
 * Builds the pay dialog's SKU list click listener: it returns early when canClickView reports true
 * for the SKU list, tracks a click event carrying the SKU id, then picks between a direct purchase
 * and the raised-price dialog.
 */
package com.daltedex.literaturemodule.coin

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.literaturemodule.R

internal fun skuItemClickListener(dialog: BookCoinPayDialog) = object : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        if (dialog.canClickView(dialog.view?.findViewById<RecyclerView>(R.id.rvSku))) {
            return
        }

        // A null skuList or an out-of-range position gives null, so the click is ignored.
        dialog.skuList?.getOrNull(position)?.let { info ->
            dialog.trackEvent("click", mapOf("sku_id" to (info.skuId ?: "")))

            val couponInfo = dialog.couponHelper.getCouponForSku(info)
            val highPriceProduct = JLBillingDataHandler.instance.findRaisePriceProduct(info.skuId)

            // 有可用的 coupon 或无需加价弹窗时直接拉起购买，否则先走加价弹窗逻辑

            if (couponInfo != null || highPriceProduct == null || !BookCoinHighPriceDialog.shouldShowHighPrice()) {
                dialog.onSkuSelected(info)
            } else {
                // Only a false result from the raised-price dialog goes on to the purchase; true
                // ends the click.
                BookCoinHighPriceDialog.show(dialog.childFragmentManager, highPriceProduct) {
                    if (!it) {
                        dialog.onSkuSelected(info)
                    }
                }
            }
        }
    }
}
