/*
 * Describes a coupon, filled by Gson and passed through Parcels: an id, a category, a maximum
 * percent, the seconds left before expiry and the list of products it relates to. getRelateProduct
 * looks up the relation entry for one product id. writeToParcel writes the scalar fields and then
 * the list as a presence flag, a size and each element. createFromParcel reads in the same order
 * and rebuilds the list as an ArrayList of that size.
 */
package com.daltedex.jlpurchase.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class JLPurchaseCouponInfo(
    @SerializedName("coupon_id") val couponId: Int = 0,
    @SerializedName("category") var couponType: String = "",
    @SerializedName("max_percent") val maxDiscount: Int = 0,
    @SerializedName("expire_remain") val countDownSec: Long = 0,
    @SerializedName("relate_products") var relateProducts: MutableList<JLPurchaseCouponRelate>?
) : Parcelable {
    /**
     * Returns null for a null or empty id without scanning. Otherwise it returns the first entry
     * whose productId equals skuId, or null if the list is null or has no match.
     */
    fun getRelateProduct(skuId: String?): JLPurchaseCouponRelate? {
        if (skuId.isNullOrEmpty()) {
            return null
        }
        return relateProducts?.find {
            it.productId == skuId
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(couponId)
        parcel.writeString(couponType)
        parcel.writeInt(maxDiscount)
        parcel.writeLong(countDownSec)
        // A non-null list is written as 1, its size, then each element; a null list writes only 0.
        // An empty list writes 1 then 0 and reads back as an empty list, not null.
        if (relateProducts != null) {
            parcel.writeInt(1)
            parcel.writeInt(relateProducts!!.size)
            relateProducts!!.forEach {
                it.writeToParcel(parcel, 0)
            }

        } else {
            parcel.writeInt(0)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<JLPurchaseCouponInfo> = PurchaseCouponInfoCreator()
    }

    class PurchaseCouponInfoCreator : Parcelable.Creator<JLPurchaseCouponInfo> {
        override fun createFromParcel(source: Parcel): JLPurchaseCouponInfo {
            val src_couponId = source.readInt()
            // couponType is a non-null String, so writeToParcel always writes a real string here,
            // and the !! depends on that pairing.
            val src_couponType = source.readString()!!
            val src_maxDiscount = source.readInt()
            val src_countDownSec = source.readLong()
            val src_relateProducts = if (source.readInt() != 0) {
                val size = source.readInt()
                // The ArrayList is preallocated to size, and repeat runs exactly size times. Each
                // createFromParcel call consumes one element's bytes in the order they were
                // written.
                ArrayList<JLPurchaseCouponRelate>(size).apply {
                    repeat(size) {
                        this.add(JLPurchaseCouponRelate.CREATOR.createFromParcel(source))
                    }
                }
            } else {
                null
            }
            return JLPurchaseCouponInfo(
                src_couponId,
                src_couponType,
                src_maxDiscount,
                src_countDownSec,
                src_relateProducts)
        }

        override fun newArray(size: Int): Array<JLPurchaseCouponInfo?> {
            return arrayOfNulls(size)
        }
    }
}
