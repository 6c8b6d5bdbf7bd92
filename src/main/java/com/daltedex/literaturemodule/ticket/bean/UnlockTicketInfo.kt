/*
 * Describes one Gson-mapped ticket entry: how many can be used, the seconds it has left, and its
 * coin and original-count values. It parcels its five fields in the order int, long, int, int,
 * int, and createFromParcel reads them back in the same order.
 */
package com.daltedex.literaturemodule.ticket.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * 解锁券信息
 */

data class UnlockTicketInfo(
    @SerializedName("can_use_coupon_num")
    var ticketNum: Int = 0,
    @SerializedName("remain_times")
    var remainTime: Long = 0,
    @SerializedName("coin_replace_num")
    var coinReplaceNum: Int = 0,
    @SerializedName("coupon_reward_every_num")
    var rewardCoinNum: Int = 0,
    @SerializedName("original_coupon_num")
    var originTicketNum: Int = 0,
    ) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The account writes these fields inline within its own parcel, so any change to this order
     * must also be made in createFromParcel. Otherwise every later field in the account parcel is
     * misread.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(ticketNum)
        parcel.writeLong(remainTime)
        parcel.writeInt(coinReplaceNum)
        parcel.writeInt(rewardCoinNum)
        parcel.writeInt(originTicketNum)
    }

    class UnlockTicketInfoCreator : Parcelable.Creator<UnlockTicketInfo> {
        override fun createFromParcel(source: Parcel): UnlockTicketInfo {
            return UnlockTicketInfo(
                ticketNum = source.readInt(),
                remainTime = source.readLong(),
                coinReplaceNum = source.readInt(),
                rewardCoinNum = source.readInt(),
                originTicketNum = source.readInt(),
            )
        }

        override fun newArray(size: Int): Array<UnlockTicketInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Static CREATOR field, which the Android Parcelable mechanism looks up by name.
         */
        @JvmField
        val CREATOR = UnlockTicketInfoCreator()
    }
}
