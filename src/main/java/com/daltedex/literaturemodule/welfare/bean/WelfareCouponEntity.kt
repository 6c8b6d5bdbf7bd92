/*
 * Coupon data filled by Gson from the JSON keys below. Most setters are private, so after parsing,
 * outside code can change only status and maxDiscount. The Parcelable side writes just the int 1,
 * and the creator maps a read 0 to null and any other value to a fresh default instance.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareCouponEntity() : Parcelable {

    /**
     * Gson assigns fields through reflection, so a private setter does not stop parsing from
     * filling the value.
     */
    @SerializedName("coupon_id")
    var couponId: Int = 0
        private set

    @SerializedName("coupon_status")
    var status: Int = 0

    @SerializedName("title")
    var title: String? = null
        private set

    @SerializedName("sub_title")
    var subTitle: String? = null
        private set

    @SerializedName("max_percent")
    var maxDiscount: Int = 0

    /**
     * Defaults to 0 when the key is missing, the same as a received value of 0.
     */
    @SerializedName("expire_remain")
    var countDownSec: Long = 0
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareCouponEntity?> = WelfareCouponEntityCreator()
    }

    class WelfareCouponEntityCreator : Parcelable.Creator<WelfareCouponEntity?> {
        /**
         * Only a 0 marker gives null; the write side always writes 1, so parcels made by this
         * class yield a new instance.
         */
        override fun createFromParcel(`in`: Parcel): WelfareCouponEntity? {
            return if (`in`.readInt() == 0) null else
                WelfareCouponEntity()
        }

        override fun newArray(size: Int): Array<WelfareCouponEntity?> = arrayOfNulls(size)
    }
}
