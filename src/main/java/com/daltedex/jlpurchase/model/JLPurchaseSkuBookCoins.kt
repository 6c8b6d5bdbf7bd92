package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.android.billingclient.api.ProductDetails
import com.google.gson.annotations.SerializedName
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * One product the server sells: a coin pack (productType 1, Play "inapp") or a subscription
 * (productType 2, Play "subs"), with its coin amounts, discount and badge texts. The store price
 * (gpSkuPrice) comes from the Play product details (calculateGPSkuPrice), not from the server.
 *
 * Parcel layout: the fields in declaration order, nullable numbers as a 1/0 flag then the value.
 */
class JLPurchaseSkuBookCoins() : Parcelable {

    @SerializedName("product_id")
    var skuId: String? = null

    /** The server's token for this product, sent back with the order. */
    @SerializedName("product_token")
    var purchaseToken: String? = null

    /** The store order id of a purchase of this sku (set locally, not sent by the server). */
    @Transient
    var orderId: String? = null

    /** 1 = coin pack (inapp), 2 = subscription (subs). */
    @SerializedName("product_type")
    var productType: Int = 1

    /** Display type of the pack ("101", "102", "103", ...). */
    @SerializedName("type")
    var type: String? = null

    @SerializedName("book_coins")
    var bookCoinsCount: Int = 0

    @SerializedName("extra_count")
    var extraCount: Int = 0

    @SerializedName("extra_count2")
    var extraCount2: Int = 0

    @SerializedName("expansion_count")
    var expansionCount: Int? = null

    @SerializedName("total_reward_count")
    var totalRewardCount: Int = 0

    @SerializedName("all_reward_count")
    var allRewardCount: Int = 0

    @SerializedName("discount_status")
    var discountStatus: String? = null

    @SerializedName("bonus_amount")
    var bonusAmount: Int? = null

    @SerializedName("discount_info")
    var discountInfo: String? = null

    @SerializedName("discount_off")
    var discountOff: Int = 0

    @SerializedName("cash_back_rate")
    var cashBackRate: Int = 0

    /** Subscription length in seconds. */
    @SerializedName("duration")
    var duration: Long = 0

    /** The product this one replaces at a higher price, if any. */
    @SerializedName("origin_product_id")
    var originProductId: String? = null

    /** Store price text, filled from the Play product details. */
    var gpSkuPrice: String? = null

    /** Store price text of [originProductId]. */
    var originGPSkuPrice: String? = null

    /** Play product type this product is sold as ("inapp" or "subs"), set by the billing data handler. */
    var skuType: String? = null

    /** Store price of [originProductId] in micros, for [calculateOriginGPSkuPrice]. */
    private var originPriceMicros: Long = 0

    /** The same price under the name the Java-style callers read. */
    val gPSkuPrice: String?
        @JvmName("gPSkuPriceValue") get() = gpSkuPrice

    fun getGPSkuPrice(): String? = gpSkuPrice

    /** Store price in micros and currency, for the daily price of subscriptions. */
    private var priceMicros: Long = 0
    private var priceCurrency: String? = null
    private var billingPeriod: String? = null

    fun isSubsProduct(): Boolean = productType == 2

    /** Play product type of this product. */
    fun playProductType(): String = if (isSubsProduct()) "subs" else "inapp"

    /**
     * Takes the store price from the cached Play details of this product (and of its origin
     * product). Leaves the price unset while the details are not loaded.
     */
    fun calculateGPSkuPrice() {
        val id = skuId ?: return
        val details = com.daltedex.jlpurchase.billing.JLBillingDataHandler.instance.getSkuDetails(id, playProductType())
        applyDetails(details)
        val origin = originProductId
        if (!origin.isNullOrEmpty()) {
            val od = com.daltedex.jlpurchase.billing.JLBillingDataHandler.instance.getSkuDetails(origin, playProductType())
            val op = od?.let { priceOf(it) }
            originGPSkuPrice = op?.first
            originPriceMicros = op?.second ?: 0
        }
    }

    /** Sets the store price from [details] (null leaves it as it is). */
    fun applyDetails(details: ProductDetails?) {
        val p = details?.let { priceOf(it) } ?: return
        gpSkuPrice = p.first
        priceMicros = p.second
        priceCurrency = p.third
        billingPeriod = details.subscriptionOfferDetails
            ?.firstOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.billingPeriod
    }

    private fun priceOf(details: ProductDetails): Triple<String, Long, String>? {
        details.oneTimePurchaseOfferDetails?.let {
            return Triple(it.formattedPrice, it.priceAmountMicros, it.priceCurrencyCode)
        }
        val phase = details.subscriptionOfferDetails?.firstOrNull()
            ?.pricingPhases?.pricingPhaseList?.lastOrNull() ?: return null
        return Triple(phase.formattedPrice, phase.priceAmountMicros, phase.priceCurrencyCode)
    }

    /**
     * The subscription period as ISO-8601 (P1W, P1M, P1Y): the store's billing period, else one
     * made from [duration].
     */
    fun doGetSubPeriod(): String {
        billingPeriod?.let { return it }
        val days = duration / 86400
        return when {
            days >= 365 -> "P${days / 365}Y"
            days >= 28 -> "P${(days + 15) / 30}M"
            days >= 7 && days % 7 == 0L -> "P${days / 7}W"
            else -> "P${days.coerceAtLeast(1)}D"
        }
    }

    /** The store price divided by the days of the period, formatted in the store's currency. */
    fun doGetSubDailyPrice(): String {
        val days = when {
            duration > 0 -> duration / 86400.0
            else -> periodDays(doGetSubPeriod())
        }
        if (priceMicros <= 0 || days <= 0) return gpSkuPrice ?: ""
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        try {
            priceCurrency?.let { format.currency = Currency.getInstance(it) }
        } catch (e: IllegalArgumentException) {
            // unknown currency code: the locale's currency sign stays
        }
        return format.format(priceMicros / 1_000_000.0 / days)
    }

    /**
     * The original price of a longer subscription: the store price of [originProductId] times
     * [multiple] (this product's duration over the base one's), in the store's currency. Left as it
     * is while the origin product's details are not loaded.
     */
    fun calculateOriginGPSkuPrice(multiple: Int) {
        if (originPriceMicros <= 0 || multiple <= 0) return
        originGPSkuPrice = formatMicros(originPriceMicros * multiple)
    }

    private fun formatMicros(micros: Long): String {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        try {
            priceCurrency?.let { format.currency = Currency.getInstance(it) }
        } catch (e: IllegalArgumentException) {
            // unknown currency code: the locale's currency sign stays
        }
        return format.format(micros / 1_000_000.0)
    }

    private fun periodDays(period: String): Double {
        val m = Regex("P(\\d+)([DWMY])").find(period) ?: return 0.0
        val n = m.groupValues[1].toDouble()
        return when (m.groupValues[2]) {
            "D" -> n
            "W" -> n * 7
            "M" -> n * 30
            else -> n * 365
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(skuId)
        parcel.writeString(purchaseToken)
        parcel.writeInt(productType)
        parcel.writeString(type)
        parcel.writeInt(bookCoinsCount)
        parcel.writeInt(extraCount)
        parcel.writeInt(extraCount2)
        writeNullableInt(parcel, expansionCount)
        parcel.writeInt(totalRewardCount)
        parcel.writeInt(allRewardCount)
        parcel.writeString(discountStatus)
        writeNullableInt(parcel, bonusAmount)
        parcel.writeString(discountInfo)
        parcel.writeInt(discountOff)
        parcel.writeInt(cashBackRate)
        parcel.writeLong(duration)
        parcel.writeString(originProductId)
        parcel.writeString(gpSkuPrice)
        parcel.writeString(originGPSkuPrice)
        parcel.writeLong(priceMicros)
        parcel.writeString(priceCurrency)
        parcel.writeString(billingPeriod)
    }

    private fun writeNullableInt(parcel: Parcel, value: Int?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(value)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLPurchaseSkuBookCoins> = object : Parcelable.Creator<JLPurchaseSkuBookCoins> {
            override fun createFromParcel(source: Parcel): JLPurchaseSkuBookCoins {
                fun nullableInt(): Int? = if (source.readInt() != 0) source.readInt() else null
                return JLPurchaseSkuBookCoins().apply {
                    skuId = source.readString()
                    purchaseToken = source.readString()
                    productType = source.readInt()
                    type = source.readString()
                    bookCoinsCount = source.readInt()
                    extraCount = source.readInt()
                    extraCount2 = source.readInt()
                    expansionCount = nullableInt()
                    totalRewardCount = source.readInt()
                    allRewardCount = source.readInt()
                    discountStatus = source.readString()
                    bonusAmount = nullableInt()
                    discountInfo = source.readString()
                    discountOff = source.readInt()
                    cashBackRate = source.readInt()
                    duration = source.readLong()
                    originProductId = source.readString()
                    gpSkuPrice = source.readString()
                    originGPSkuPrice = source.readString()
                    priceMicros = source.readLong()
                    priceCurrency = source.readString()
                    billingPeriod = source.readString()
                }
            }

            override fun newArray(size: Int): Array<JLPurchaseSkuBookCoins?> = arrayOfNulls(size)
        }
    }
}
