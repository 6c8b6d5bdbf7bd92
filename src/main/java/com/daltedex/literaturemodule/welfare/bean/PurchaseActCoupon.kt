/*
 * Holds a coupon's title, status and rate as read by Gson from the matching keys. Parceling keeps
 * only the presence marker, so a coupon read back from a Parcel is null for a zero marker.
 * Otherwise it is a new coupon with an empty title and zero status and rate.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
class PurchaseActCoupon: Parcelable {
    @SerializedName("title")
    var title: String = ""

    @SerializedName("status")
    var status: Int = 0

    @SerializedName("rate")
    var rate: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is parceled; the properties are not written.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<PurchaseActCoupon> {
        override fun createFromParcel(source: Parcel): PurchaseActCoupon? {
            val i = source.readInt()
            if (i != 0) {
                return PurchaseActCoupon()
            }
            return null
        }

        override fun newArray(size: Int): Array<PurchaseActCoupon?> {
            return arrayOfNulls(size)
        }
    }
}
