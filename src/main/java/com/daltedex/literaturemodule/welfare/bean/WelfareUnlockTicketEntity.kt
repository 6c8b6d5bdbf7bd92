/*
 * Carries the state of an unlock coupon offer as parsed by Gson, and canGet decides from the
 * status code whether the offer can be claimed. It parcels like the task payload: one marker int
 * goes out and a fresh default instance comes back.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareUnlockTicketEntity : Parcelable  {


    @SerializedName("status")
    var status: Int = 0
    //100的时候 可领

    @SerializedName("coupon_num")
    var ticketNum: Int = 0

    @SerializedName("coupon_duration")
    var duration: Long = 0L

    @SerializedName("coupon_reward_every_num")
    var rewardCoinNum: Int = 0
    //每天积分奖励

    @SerializedName("coupon_reward_total")
    var coinRewardTotal: Int = 0
    //获得积分

    @SerializedName("title")
    var title: String = ""
    //代金卷 标题

    @SerializedName("sub_title")
    var subTitle: String = ""
    //代金卷 副标题

    fun canGet() : Boolean {
        // Only an exact match on 100 returns true, so the default 0 gives false.
        return status == 100
    }

    /**
     * Writes only the marker 1, and none of the fields are parcelled.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt((1))

    }

    override fun describeContents() = 0

    class UnlockTicketEntityCreator : Parcelable.Creator<WelfareUnlockTicketEntity?> {
        override fun createFromParcel(source: Parcel): WelfareUnlockTicketEntity? {
            // A nonzero marker gives a new instance whose status is 0, so canGet on it returns
            // false.
            return if (source.readInt() != 0) {
                WelfareUnlockTicketEntity()
            } else null
        }

        override fun newArray(size: Int): Array<WelfareUnlockTicketEntity?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR = UnlockTicketEntityCreator()
    }
}
