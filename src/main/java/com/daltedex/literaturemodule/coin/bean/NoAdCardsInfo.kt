/*
 * Holds the no-ad card state and its purchasable items, decoded by Gson from the annotated JSON
 * keys, and copies them through a Parcel. writeToParcel emits two strings, a long, an int, a long,
 * then the optional item list as a 0/1 flag plus count and items, and finally originProductId.
 * NoAdCardsInfoCreator must read in exactly that order, since Parcel values carry no names. The
 * list and originProductId may be null, while stage and noAdsCardStage are read back with a
 * non-null assertion.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.jlpurchase.model.JLPurchaseSkuBookCoins
import com.google.gson.annotations.SerializedName

data class NoAdCardsInfo(
    @SerializedName("stage")
    var stage: String = "",
    @SerializedName("no_ad_cards_stage")
    var noAdsCardStage: String = "",
    @SerializedName("no_ad_cards_remain_dur")
    var remainDuration: Long = 0,
    @SerializedName("in_no_ads_term")
    var inNoAdsTerm: Int = 0,
    @SerializedName("remain_dur")
    var actRemainDuration: Long = 0,
    @SerializedName("commodities")
    var noAdCardsSkuList: List<JLPurchaseSkuBookCoins>?,
    @SerializedName("no_ad_card_base_product_id")
    var originProductId: String? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeString(stage)
        parcel.writeString(noAdsCardStage)
        parcel.writeLong(remainDuration)
        parcel.writeInt(inNoAdsTerm)
        parcel.writeLong(actRemainDuration)
        if (noAdCardsSkuList != null) {
            parcel.writeInt(1)
            val size = noAdCardsSkuList!!.size
            parcel.writeInt(size)
            for (i in 0 until size) {
                parcel.writeParcelable(noAdCardsSkuList!![i], flag)
            }
        } else {
            parcel.writeInt(0)
        }
        // Written after the list, so it can only be read once the list's flag, count and every
        // item have been consumed.
        parcel.writeString(originProductId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NoAdCardsInfo> = NoAdCardsInfoCreator()
    }

    class NoAdCardsInfoCreator : Parcelable.Creator<NoAdCardsInfo> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): NoAdCardsInfo {
            // stage is non-nullable and is always written as a string, so the assertion holds for
            // parcels produced by writeToParcel.
            val stage = source.readString()!!
            val noAdsCardStage = source.readString()!!
            val remainDuration = source.readLong()
            val inNoAdsTerm = source.readInt()

            val actRemainDuration = source.readLong()

            val noAdCardsSkuList: List<JLPurchaseSkuBookCoins>?
            if (source.readInt() == 0) {
                noAdCardsSkuList = null
            } else {
                var skuSize = source.readInt()
                val list = ArrayList<JLPurchaseSkuBookCoins?>(skuSize)

                // Runs skuSize times; for example, a count of 2 reads two items in their written
                // order. A flag of 0 skips both the count and the items.
                for (i in skuSize downTo 1) {
                    val sku = source.readParcelable<JLPurchaseSkuBookCoins>(NoAdCardsInfo::class.java.classLoader)
                    list.add(sku)
                }

                noAdCardsSkuList = list as List<JLPurchaseSkuBookCoins>
            }
            val originProductId = source.readString()
            return NoAdCardsInfo(stage, noAdsCardStage, remainDuration, inNoAdsTerm, actRemainDuration, noAdCardsSkuList, originProductId)
        }

        override fun newArray(size: Int): Array<NoAdCardsInfo?> {
            return arrayOfNulls<NoAdCardsInfo>(size)
        }

    }
}
