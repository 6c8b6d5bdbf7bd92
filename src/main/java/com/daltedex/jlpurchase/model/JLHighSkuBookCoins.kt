/*
 * Holds a product id plus two optional JLPurchaseSkuBookCoins values, filled from JSON through
 * Gson field names and passed between Android components as a Parcelable. writeToParcel writes the
 * id first, then each nullable SKU as a 1/0 presence flag followed by that SKU's own parcel data.
 * The creator reads everything back in the same order, so any change to the write order must be
 * mirrored in createFromParcel.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLHighSkuBookCoins(
    @SerializedName("product_id") var skuId: String?,
    @SerializedName("raise_price_product") var highSku: JLPurchaseSkuBookCoins? = null,
    @SerializedName("origin_product") var originSku: JLPurchaseSkuBookCoins? = null
) :
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(skuId)
        // A flag of 1 means a nested SKU follows and 0 means null; the reader skips the nested
        // read on 0, so flag and payload must stay paired.
        if (highSku != null) {
            parcel.writeInt(1)
            highSku!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        if (originSku != null) {
            parcel.writeInt(1)
            originSku!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<JLHighSkuBookCoins> = HighSkuBookCoinsCreator()
    }

    class HighSkuBookCoinsCreator : Parcelable.Creator<JLHighSkuBookCoins> {
        override fun createFromParcel(source: Parcel): JLHighSkuBookCoins {
            val skuId = source.readString()
            // A non-zero flag hands off to JLPurchaseSkuBookCoins.CREATOR, which consumes that
            // SKU's bytes before originSku's flag is read.
            val highSku = if (source.readInt() != 0) JLPurchaseSkuBookCoins.CREATOR.createFromParcel(source) else null
            val originSku = if (source.readInt() != 0) JLPurchaseSkuBookCoins.CREATOR.createFromParcel(source) else null
            return JLHighSkuBookCoins(skuId, highSku, originSku)
        }

        override fun newArray(size: Int): Array<JLHighSkuBookCoins?> {
            return arrayOfNulls(size)
        }
    }
}
