/*
 * Clears out purchase orders that were never consumed. On its first use it creates a
 * JLPurchaseModel and keeps it for later calls. It stops early if the model reports that the
 * service is unavailable. Otherwise it asks the model for the unconsumed order list. Each order
 * that has both a SKU id and a token is then consumed and acknowledged, one after the other.
 */
package com.daltedex.literaturemodule.coin.model

import com.daltedex.jlpurchase.billing.JLPurchaseModel

class BookCoinPurchaseCmd {
    private var purchaseModel: JLPurchaseModel? = null

    private fun checkUnConsumedOrderList() {
        // The model is built once, with the "background_check" label, and reused on every later
        // check.
        if (purchaseModel == null) {
            purchaseModel = JLPurchaseModel("background_check", null)
        }
        // When the service is unavailable, no query is made and nothing is consumed.
        if (purchaseModel?.isServiceUnavailable() == true) {
            return
        }
        purchaseModel?.let { model ->
            model.queryUnConsumedOrderList { mutableListOf ->
                val orderList = mutableListOf?.mUnConsumedOrderList
                when {
                    orderList != null -> {
                        for (orderInfo in orderList) {
                            // Orders with an empty or null SKU id or token are skipped. Because of
                            // this check, the `?: ""` fallbacks below never supply an empty value.
                            if (!orderInfo.mSkuId.isNullOrEmpty() && !orderInfo.mOrderToken.isNullOrEmpty()) {
                                model.consumePurchase(
                                    orderInfo.mSkuId ?: "",
                                    orderInfo.mOrderToken ?: "",
                                    orderInfo.mOrderId,
                                    true
                                )
                                // Acknowledge always follows consume for the same order, and both
                                // are called with the same arguments.
                                model.acknowledgePurchase(
                                    orderInfo.mSkuId ?: "",
                                    orderInfo.mOrderToken ?: "",
                                    orderInfo.mOrderId,
                                    true
                                )
                            }
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    fun checkUnConsumedOrders() {
        checkUnConsumedOrderList()
    }
}
