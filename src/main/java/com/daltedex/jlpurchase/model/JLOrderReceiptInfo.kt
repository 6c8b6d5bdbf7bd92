/*
 * Holds the three receipt strings that Gson fills from JSON, and gives value equality over all
 * three plus a toString that prints them; the fields are private, so the class exposes nothing
 * else.
 */
package com.daltedex.jlpurchase.model

import com.google.gson.annotations.SerializedName

class JLOrderReceiptInfo(
    @SerializedName("original_transaction_id")
    private var originalTransactionId: String = "",
    @SerializedName("product_id")
    private var productId: String = "",
    @SerializedName("order_token")
    private var orderToken: String = "",
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JLOrderReceiptInfo) return false

        if (originalTransactionId != other.originalTransactionId) return false
        if (productId != other.productId) return false
        if (orderToken != other.orderToken) return false

        return true
    }

    /**
     * Folds the three field hashes with multiplier 31 in the same order equals checks them, so
     * instances that are equal always share a hash code.
     */
    override fun hashCode(): Int {
        var result = originalTransactionId.hashCode()
        result = 31 * result + productId.hashCode()
        result = 31 * result + orderToken.hashCode()
        return result
    }

    override fun toString(): String {
        return "JLOrderReceiptInfo(originalTransactionId=$originalTransactionId, productId=$productId, orderToken=$orderToken)"
    }
}
