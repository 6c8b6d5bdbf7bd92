/*
 * Describes one festival reward from JSON, covering a coupon, an unlock coupon and a big-coins
 * chapter task, each with its own status, count and time fields. isCouponExpired checks the clock
 * against couponEndAt. The parcel carries only a marker int, so a rebuilt item holds default
 * values.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareActFestivalRewardItem : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareActFestivalRewardItem> {
            override fun createFromParcel(parcel: Parcel): WelfareActFestivalRewardItem? {
                return if (parcel.readInt() == 0) null else WelfareActFestivalRewardItem()
            }

            override fun newArray(size: Int): Array<WelfareActFestivalRewardItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    @SerializedName("type")
    var type: String = ""

    @SerializedName("num")
    var num: Int = 0

    @SerializedName("coupon_id")
    var couponId: Int = 0

    @SerializedName("coupon_status")
    var couponStatus: Int = 0

    @SerializedName("coupon_start_at")
    var couponStartAt: Long = 0

    /**
     * Treated as seconds by isCouponExpired, which scales it by 1000 before comparing with the
     * millisecond clock.
     */
    @SerializedName("coupon_end_at")
    var couponEndAt: Long = 0

    @SerializedName("unlock_coupon_id")
    var unlockCouponId: Int = 0

    @SerializedName("unlock_coupon_batch_num")
    var unlockCouponBatchNum: Int = 0

    @SerializedName("unlock_coupon_status")
    var unlockCouponStatus: Int = 0

    @SerializedName("unlock_coupon_use_num")
    var unlockCouponUseNum: Int = 0

    @SerializedName("unlock_coupon_start_at")
    var unlockCouponStartAt: Long = 0

    @SerializedName("unlock_coupon_end_at")
    var unlockCouponEndAt: Long = 0

    @SerializedName("big_coins_status")
    var bigCoinsStatus: Int = 0

    @SerializedName("big_coins_chapter_limit_num")
    var bigCoinsChapterLimitNum: Int = 0

    @SerializedName("big_coins_chapter_finished_num")
    var bigCoinsChapterFinishNum: Int = 0

    /**
     * Expired once the clock reaches couponEndAt × 1000: with couponEndAt 1000 the cutoff is
     * 1,000,000 ms. The default 0 counts as expired at any current time.
     */
    val isCouponExpired: Boolean
        get() = System.currentTimeMillis() >= couponEndAt * 1000
}
