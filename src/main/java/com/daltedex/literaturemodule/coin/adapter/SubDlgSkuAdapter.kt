/*
 * Binds SKUs into SubDlgSkuViewHolder rows of the given layout, handing every row the one stored
 * callback. Rows bound before setClickCallback keep their old callback until they are rebound.
 */
package com.daltedex.literaturemodule.coin.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins

class SubDlgSkuAdapter(data: List<JLPurchaseSkuBookCoins>, dataRes: Int) :
    BaseQuickAdapter<JLPurchaseSkuBookCoins, SubDlgSkuViewHolder>(dataRes, data) {

    private var clickCallback: (() -> Unit)? = null

    fun setClickCallback(func: (() -> Unit)?) {
        clickCallback = func
    }

    override fun convert(helper: SubDlgSkuViewHolder, coins: JLPurchaseSkuBookCoins?) {
        // A null item is skipped, so that row keeps its previous content.
        if (coins == null) return
        helper.bind(coins, clickCallback)
    }
}
