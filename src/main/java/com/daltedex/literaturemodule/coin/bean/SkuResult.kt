/*
 * Carries the purchase-page payload parsed by Gson from the JSON key on each field, and lets it
 * travel between Android components as a Parcelable. writeToParcel and
 * ParcelCreator.createFromParcel must keep the same order: sku list, no-ad-card info, stage,
 * coupon list, coupon count, then the raise-price, once-offer and stack-up objects. The two lists
 * and the no-ad-card info are each preceded by a 1/0 presence flag so that null survives the round
 * trip, and the lists also carry their size.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLOnceOfferProductInfo
import com.daltedex.jlpurchase.model.JLPurchaseCouponInfo
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.daltedex.jlpurchase.model.JLRaisePriceInfo
import com.daltedex.jlpurchase.model.JLStackUpCoinsInfo
import com.google.gson.annotations.SerializedName

data class SkuResult(
        @SerializedName("commodities")
        var skuList: List<JLPurchaseSkuBookCoins>?,
        @SerializedName("no_ad_cards")
        var noAdCardsInfo: NoAdCardsInfo? = null,
        @SerializedName("stage")
        var stage: String = "",
        @SerializedName("coupons")
        var couponList: List<JLPurchaseCouponInfo>?,
        @SerializedName("has_coupon_count")
        var hasCouponCount: Int = 0,
        @SerializedName("an_raise_price_products")
        var raisePriceInfo: JLRaisePriceInfo? = null,
        @SerializedName("an_balance_not_enough_product")
        var onceOfferInfo: JLOnceOfferProductInfo? = null,
        @SerializedName("an_store_coins")
        var stackUpCoinsInfo: JLStackUpCoinsInfo? = null
) : Parcelable {
        /**
         * Returning 0 declares that no file descriptors are written into the parcel.
         */
        override fun describeContents(): Int {
                return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                // A non-null list writes flag 1, its size, then each element; for example, two
                // SKUs give 1, 2, sku, sku. A null list writes only 0.
                skuList?.let {
                        parcel.writeInt(1)
                        parcel.writeInt(it.size)
                        for (info in it) {
                                parcel.writeParcelable(info, flags)
                        }
                } ?: parcel.writeInt(0)
                noAdCardsInfo?.let {
                        parcel.writeInt(1)
                        // Written straight through its own writeToParcel, so no class name goes
                        // into the stream and the reader must call NoAdCardsInfo.CREATOR directly.
                        it.writeToParcel(parcel, 0)
                } ?: parcel.writeInt(0)
                parcel.writeString(stage)
                couponList?.let {
                        parcel.writeInt(1)
                        parcel.writeInt(it.size)
                        for (item in it) {
                                parcel.writeParcelable(item, flags)
                        }
                } ?: parcel.writeInt(0)
                parcel.writeInt(hasCouponCount)
                // writeParcelable records null by itself, so these three nullable fields need no
                // presence flag.
                parcel.writeParcelable(raisePriceInfo, flags)
                parcel.writeParcelable(onceOfferInfo, flags)
                parcel.writeParcelable(stackUpCoinsInfo, flags)
        }

        class ParcelCreator : Parcelable.Creator<SkuResult> {
                override fun createFromParcel(parcel: Parcel): SkuResult {
                        // Flag 0 gives back null; any other value means a size and that many
                        // elements follow.
                        val skuList = when (parcel.readInt()) {
                                0 -> null
                                else -> {
                                        ArrayList<JLPurchaseSkuBookCoins>().apply {
                                                var countCount = parcel.readInt()
                                                // Counts down to zero, so a size of 2 reads two
                                                // elements and a size of 0 rebuilds an empty list,
                                                // not null.
                                                while (countCount != 0) {
                                                        add(parcel.readParcelable(SkuResult::class.java.classLoader))
                                                        countCount--
                                                }
                                        }
                                }

                        }
                        // Mirrors the write side: after flag 1, the fields are read directly by
                        // NoAdCardsInfo's creator.
                        val noAdCardsInfo = when (parcel.readInt()) {
                                0 -> null
                                else -> NoAdCardsInfo.CREATOR.createFromParcel(parcel)
                        }
                        val stage = parcel.readString()
                        // Read after stage, because stage was written between the no-ad-card info
                        // and the coupons.
                        val couponList = when (parcel.readInt()) {
                                0 -> null
                                else -> {
                                        ArrayList<JLPurchaseCouponInfo>().apply {
                                                var countCount = parcel.readInt()
                                                while (countCount != 0) {
                                                        add(parcel.readParcelable(SkuResult::class.java.classLoader))
                                                        countCount--
                                                }
                                        }
                                }

                        }
                        // Kotlin evaluates arguments left to right, so the coupon count and the
                        // three parcelables are read in the same order they were written.
                        return SkuResult(
                                skuList,
                                noAdCardsInfo,
                                stage,
                                couponList,
                                parcel.readInt(),
                                parcel.readParcelable(SkuResult::class.java.classLoader),
                                parcel.readParcelable(SkuResult::class.java.classLoader),
                                parcel.readParcelable(SkuResult::class.java.classLoader)
                        )
                }

                override fun newArray(size: Int): Array<SkuResult?> {
                        return arrayOfNulls(size)
                }
        }

        companion object {
                @JvmField
                val CREATOR = ParcelCreator()
        }
}
