/*
 * Pairs a long taken from remain_dur with an optional list of JLHighSkuBookCoins taken from
 * products. The parcel holds the long, then a presence flag, then the count and each item inline,
 * and RaisePriceInfoCreator reads them back in that same order.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLRaisePriceInfo(
    @SerializedName("remain_dur")
    var remainDur: Long = 0L,

    @SerializedName("products")
    var products: List<JLHighSkuBookCoins>? = null
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(remainDur)
        // 1 marks a present list followed by its size and items, 0 a null list
        products?.run {
            parcel.writeInt(1)
            parcel.writeInt(this.size)
            this.forEach {
                it.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLRaisePriceInfo> = RaisePriceInfoCreator()
    }

    class RaisePriceInfoCreator : Parcelable.Creator<JLRaisePriceInfo> {

        override fun createFromParcel(source: Parcel): JLRaisePriceInfo {
            // A local helper, so the flag, the count and the items are read only after the long;
            // reading them first would shift every value.
            fun readList(): List<JLHighSkuBookCoins>? = if (source.readInt() != 0) {
                val length = source.readInt()
                ArrayList<JLHighSkuBookCoins>(length).apply {
                    for (i in length downTo 1) {
                        add(JLHighSkuBookCoins.CREATOR.createFromParcel(source))
                    }
                }
            } else {
                null
            }

            // Kotlin evaluates arguments left to right, so readLong runs before readList, matching
            // the order that writeToParcel wrote them in.
            return JLRaisePriceInfo(source.readLong(), readList())
        }

        override fun newArray(size: Int): Array<out JLRaisePriceInfo?> = arrayOfNulls(size)
    }
}
