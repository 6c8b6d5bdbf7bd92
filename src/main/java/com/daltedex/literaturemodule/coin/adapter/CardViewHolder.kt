/*
 * Fills one coin-package card from a purchase SKU. The card shows the base coin count, two
 * subtotals and their sum, plus a store price whose numeric part is enlarged. selectedView is
 * public so that ExpansionCardAdapter can use the first row's instance as its highlight target.
 */
package com.daltedex.literaturemodule.coin.adapter

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.literaturemodule.R

class CardViewHolder(item: View) : BaseViewHolder(item) {
    val selectedView: View = item.findViewById(R.id.skuSelected)
    private val originCoinView: TextView = item.findViewById(R.id.tvOriginCoin)
    private val totalCoinView: TextView = item.findViewById(R.id.tvTotalCoin)
    private val partACoinView: TextView = item.findViewById(R.id.tvPartACoin)
    private val partBCoinView: TextView = item.findViewById(R.id.tvPartBCoin)
    private val priceView: TextView = item.findViewById(R.id.tvPrice)

    fun bind(sku: JLPurchaseSkuBookCoins) {
        val originCoin = sku.bookCoinsCount ?: 0
        // Missing counts become 0. With 100 base, 20 extra and 50 expansion coins, part A is 120
        // and the total is 170.
        val partACoin = (sku.extraCount ?: 0) + originCoin
        val partBCoin = sku.expansionCount ?: 0
        val totalCoin = partACoin + partBCoin
        originCoinView.text = originCoin.toString()
        totalCoinView.text = totalCoin.toString()
        partACoinView.text = partACoin.toString()
        partBCoinView.text = partBCoin.toString()

        val originText = sku.getGPSkuPrice() ?: ""
        // Stays -1 when the price has no digit, an empty price included, and then no size span is
        // added.
        var firstDigitIndex = -1
        for (i in originText.indices) {
            if (originText[i].isDigit()) {
                firstDigitIndex = i
                break
            }
        }
        val spannable = SpannableStringBuilder()
        spannable.append(originText)
        if (firstDigitIndex >= 0) {
            // Sets the text from the first digit to the end at 17 dp. In "US$4.99" that is index 3
            // onward, so the currency prefix keeps its layout size.
            spannable.setSpan(
                    AbsoluteSizeSpan(17, true),
                    firstDigitIndex,
                    spannable.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        priceView.text = SpannedString(spannable)
    }
}
