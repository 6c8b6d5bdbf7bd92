/*
 * Result of performing a task, parsed by Gson from the keys below, including an optional nested
 * WelfareReadingChallengeUpgrade object. Only rewardStatus and signHalfRewardNum have public
 * setters. writeToParcel writes the single int 1, and the creator turns a read 0 into null and any
 * other value into a new default instance, so none of these fields pass through the parcel.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareDoTaskResult() : Parcelable {

    @SerializedName("reward_num")
    var rewardNum: Int = 0
        private set

    @SerializedName("reward_type")
    var rewardType: String? = null
        private set

    /**
     * The 0L initializer makes this field and task4Cards Long, unlike the Int counters around
     * them.
     */
    @SerializedName("play_3day1_no_ad_dur_reward")
    var task3Cards = 0L
        private set

    @SerializedName("no_ad_dur_reward")
    var task4Cards = 0L
        private set

    @SerializedName("carve_up_user_num")
    var finishedUser: Int = 0
        private set

    @SerializedName("reward_status")
    var rewardStatus: Int = 0


    @SerializedName("tips")
    var tips: String? = null
        private set

    @SerializedName("sign_half_reward_num")
    var signHalfRewardNum = 0

    /**
     * Null when the response has no "upgrade" object.
     */
    @SerializedName("upgrade")
    var upgradeLevel : WelfareReadingChallengeUpgrade ?= null
        private set
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareDoTaskResult?> = WelfareDoTaskResultCreator()
    }

    class WelfareDoTaskResultCreator : Parcelable.Creator<WelfareDoTaskResult?> {
        /**
         * The write side always writes 1, so this yields a fresh instance with every field at its
         * default.
         */
        override fun createFromParcel(`in`: Parcel): WelfareDoTaskResult? {
            return if (`in`.readInt() == 0) null else
                WelfareDoTaskResult()
        }

        override fun newArray(size: Int): Array<WelfareDoTaskResult?> = arrayOfNulls(size)
    }
}
