package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Gson fills both fields from the total_finished_reward and reward_num keys.
 */
class ContinueReadTaskReward: Parcelable {

    @SerializedName("total_finished_reward")
    var totalFinishedReward = 0

    @SerializedName("reward_num")
    var rewardNum = 0

    override fun describeContents(): Int {
        return 0
    }

    // A presence marker is parceled, followed by both properties.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeInt(totalFinishedReward)
        dest.writeInt(rewardNum)
    }

    companion object CREATOR : Parcelable.Creator<ContinueReadTaskReward> {
        /**
         * A zero marker gives null. Otherwise the result has both rewards as the
         * written object held.
         */
        override fun createFromParcel(source: Parcel): ContinueReadTaskReward? {
            val i = source.readInt()
            if (i != 0) {
                val reward = ContinueReadTaskReward()
                reward.totalFinishedReward = source.readInt()
                reward.rewardNum = source.readInt()
                return reward
            }
            return null
        }

        override fun newArray(size: Int): Array<ContinueReadTaskReward?> {
            return arrayOfNulls(size)
        }
    }
}
