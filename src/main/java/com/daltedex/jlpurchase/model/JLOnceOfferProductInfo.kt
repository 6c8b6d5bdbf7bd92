/*
 * Carries the settings of a one-time offer, filled from JSON by Gson and sent through Parcels: a
 * day interval, a coin threshold, a duration, an optional SKU and a recent-buy flag. Fields are
 * written in declaration order, with the SKU prefixed by a 1/0 presence flag and the Boolean
 * stored as an Int. createFromParcel reads the same sequence directly as constructor arguments, so
 * the two methods must change together.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLOnceOfferProductInfo(
    @SerializedName("show_day_interval") var showDayInterval: Int = 0,
    @SerializedName("coins_limit") var triggerBalance: Int = 0,
    @SerializedName("time_dur") var validTime: Long = 0,
    @SerializedName("product_info") var sku: JLPurchaseSkuBookCoins? = null,
    @SerializedName("recent_buy") var recentBuy: Boolean = false
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(showDayInterval)
        parcel.writeInt(triggerBalance)
        // validTime is a Long, so it must be read back with readLong; reading it as an Int would
        // misalign every later field.
        parcel.writeLong(validTime)
        if (sku != null) {
            parcel.writeInt(1)
            sku!!.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        // true is written as 1 and false as 0, and the reader treats any non-zero value as true.
        parcel.writeInt(if (recentBuy) 1 else 0)
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<JLOnceOfferProductInfo> =
            OnceOfferProductInfoCreator()
    }

    class OnceOfferProductInfoCreator : Parcelable.Creator<JLOnceOfferProductInfo> {
        override fun createFromParcel(source: Parcel): JLOnceOfferProductInfo {
            // Kotlin evaluates arguments left to right, so the reads follow the write order; with
            // sku null the stream is Int, Int, Long, 0, flag, and the 0 skips the SKU read so the
            // last read yields recentBuy.
            return JLOnceOfferProductInfo(
                source.readInt(),
                source.readInt(),
                source.readLong(),
                if (source.readInt() != 0) JLPurchaseSkuBookCoins.CREATOR.createFromParcel(source) else null,
                source.readInt() != 0)
        }

        override fun newArray(size: Int): Array<JLOnceOfferProductInfo?> {
            return arrayOfNulls(size)
        }
    }
}
