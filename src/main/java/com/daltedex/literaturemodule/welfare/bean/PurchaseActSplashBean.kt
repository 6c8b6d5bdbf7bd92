/*
 * Stores purchase-activity splash state under the one-letter JSON keys a to f: a splash value,
 * maximum discount, last timestamp, week day, minimum price and user type. Every field is copied
 * through a Parcel.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class PurchaseActSplashBean(
        @SerializedName("a")
        var splash: Int = 0,
        @SerializedName("b")
        var maxDiscount: Int = 0,
        @SerializedName("c")
        var lastTimestamp: Long = 0L,
        @SerializedName("d")
        var weekDay: String = "",
        @SerializedName("e")
        var minPrice: String = "",
        @SerializedName("f")
        var userType: String = ""
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(splash)
        dest.writeInt(maxDiscount)
        dest.writeLong(lastTimestamp)
        dest.writeString(weekDay)
        dest.writeString(minPrice)
        dest.writeString(userType)
    }

    companion object CREATOR : Parcelable.Creator<PurchaseActSplashBean> {
        override fun createFromParcel(source: Parcel): PurchaseActSplashBean {
            // Kotlin evaluates arguments left to right, so the reads run in the same order as
            // writeToParcel's writes. The assertions hold because all three strings are non-null
            // when written.
            return PurchaseActSplashBean(source.readInt(), source.readInt(), source.readLong(), source.readString()!!, source.readString()!!, source.readString()!!)
        }

        override fun newArray(size: Int): Array<PurchaseActSplashBean?> {
            return arrayOfNulls(size)
        }
    }

}
