/*
 * Carries two longs and two ints that Gson reads from the remain_dur, expire_remain, rcoin_num and
 * add_num keys, so the object can be placed in a Parcel. The two longs are written first, and
 * NoAdCardResponseCreator reads all four back in that same order.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLPurchaseNoAdCardResponse(
    @SerializedName("remain_dur")
    var remainDuration: Long = 0L,
    @SerializedName("expire_remain")
    var expireRemain: Long = 0L,
    @SerializedName("rcoin_num")
    var balance: Int = 0,
    @SerializedName("add_num")
    var addCoin: Int = 0
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(remainDuration)
        parcel.writeLong(expireRemain)
        parcel.writeInt(balance)
        parcel.writeInt(addCoin)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLPurchaseNoAdCardResponse> = NoAdCardResponseCreator()
    }

    class NoAdCardResponseCreator : Parcelable.Creator<JLPurchaseNoAdCardResponse> {
        /**
         * Reads must follow writeToParcel exactly: long, long, int, int. Swapping two reads of the
         * same type would not fail but would silently exchange the values.
         */
        override fun createFromParcel(source: Parcel): JLPurchaseNoAdCardResponse = JLPurchaseNoAdCardResponse(
            source.readLong(),
            source.readLong(),
            source.readInt(),
            source.readInt()
        )

        override fun newArray(size: Int): Array<out JLPurchaseNoAdCardResponse?> = arrayOfNulls(size)

    }
}
