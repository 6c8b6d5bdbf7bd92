/*
 * Holds a product id, an extra count and a percent, filled by Gson from the JSON keys named in the
 * annotations and passed through a Parcel; writeToParcel and CouponRelateCreator must handle the
 * three fields in the same order, a string then two ints.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLPurchaseCouponRelate(
    @SerializedName("product_id")
    var productId: String = "",
    @SerializedName("extra_count")
    var extraCount: Int = 0,
    @SerializedName("percent")
    var percent: Int = 0
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productId)
        parcel.writeInt(extraCount)
        parcel.writeInt(percent)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<JLPurchaseCouponRelate> = CouponRelateCreator()
    }

    class CouponRelateCreator : Parcelable.Creator<JLPurchaseCouponRelate> {
        override fun createFromParcel(source: Parcel): JLPurchaseCouponRelate = JLPurchaseCouponRelate(
            source.readString()!!,
            source.readInt(),
            source.readInt()
        )

        /**
         * The framework fills the null slots of this array itself.
         */
        override fun newArray(size: Int): Array<out JLPurchaseCouponRelate?> = arrayOfNulls(size)

    }
}
