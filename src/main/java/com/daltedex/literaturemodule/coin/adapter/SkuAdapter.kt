/*
 * Lists coin SKUs in item_book_coin_sku rows. Every row is bound through SkuViewHolder.bind with
 * the same CouponAnimHelper given at construction, and null items are skipped.
 */
package com.daltedex.literaturemodule.coin.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.anim.CouponAnimHelper

class SkuAdapter(data: List<JLPurchaseSkuBookCoins>, private val couponHelper: CouponAnimHelper)
    : BaseQuickAdapter<JLPurchaseSkuBookCoins, SkuViewHolder>(R.layout.item_book_coin_sku, data) {
    override fun convert(helper: SkuViewHolder?, item: JLPurchaseSkuBookCoins?) {
        if (item == null) return
        helper?.bind(item, couponHelper)
    }
}
