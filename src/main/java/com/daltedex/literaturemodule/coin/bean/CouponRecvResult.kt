/*
 * Carries the single expire_remain value from a JSON response and parcels it as one int, which
 * CouponRecvResultCreator reads back from the same position.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class CouponRecvResult(
    @SerializedName("expire_remain")
    val countDownSec: Int = 0
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CouponRecvResult> = CouponRecvResultCreator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flag: Int) {
        // Writes the only field. createFromParcel reads exactly one int back, so both sides must
        // change together.
        parcel.writeInt(countDownSec)
    }


    class CouponRecvResultCreator : Parcelable.Creator<CouponRecvResult> {
        override fun createFromParcel(source: Parcel): CouponRecvResult {
            return CouponRecvResult(
                source.readInt()
            )
        }

        override fun newArray(size: Int): Array<CouponRecvResult?> {
            return arrayOfNulls(size)
        }

    }
}
