/*
 * Holds one coupon parsed by Gson from the annotated JSON keys and lets it cross Android component
 * boundaries as a Parcelable. writeToParcel and CouponRecordCreator must keep the same field order
 * (int, string, int, long), because Parcel values carry no names.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CouponRecord(
    @SerializedName("coupon_id")
    val couponId: Int = 0,
    @SerializedName("status")
    val status: String = "",
    @SerializedName("max_percent")
    val maxDiscount: Int = 0,
    @SerializedName("expire_at")
    val expireAt: Long = 0
) : Parcelable {
    /**
     * Compares against the current time in whole epoch seconds, so expireAt is read as seconds. A
     * default expireAt of 0 always reports unavailable.
     */
    fun isAvailable() = (expireAt > System.currentTimeMillis() / 1000)
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CouponRecord> = CouponRecordCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        parcel.writeInt(couponId)
        parcel.writeString(status)
        parcel.writeInt(maxDiscount)
        parcel.writeLong(expireAt)
    }

    class CouponRecordCreator : Parcelable.Creator<CouponRecord> {
        override fun createFromParcel(source: Parcel): CouponRecord {
            return CouponRecord(
                source.readInt(), source.readString()!!, source.readInt(), source.readLong()
            )
        }

        override fun newArray(size: Int): Array<CouponRecord?> {
            return arrayOfNulls(size)
        }

    }
}
