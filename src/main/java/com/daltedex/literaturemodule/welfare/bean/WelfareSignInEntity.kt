/*
 * Represents one day in a sign-in calendar as Gson maps it, using int flags for the today, signed
 * and big-reward states. Every field keeps its initializer when its key is missing, so flags and
 * reward amounts default to 0.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareSignInEntity() : Parcelable {
    /**
     * isToday, hasSignIn and isBigReward are ints rather than Booleans, so callers read them as
     * numbers.
     */
    @SerializedName("is_today")
    var isToday = 0

    @SerializedName("day")
    var day = ""

    @SerializedName("has_sign")
    var hasSignIn = 0

    @SerializedName("is_big")
    var isBigReward = 0

    @SerializedName("reward_num")
    var rewardNum = 0

    @SerializedName("next_reward_num")
    var nextRewardNum = 0
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareSignInEntityCreator()
    }

    class WelfareSignInEntityCreator : Parcelable.Creator<WelfareSignInEntity?> {
        override fun createFromParcel(source: Parcel): WelfareSignInEntity? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareSignInEntity()
            }
        }

        override fun newArray(size: Int): Array<WelfareSignInEntity?> {
            return arrayOfNulls(size)
        }
    }

}
