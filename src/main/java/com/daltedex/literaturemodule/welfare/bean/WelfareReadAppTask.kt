/*
 * Holds the state of a read-app install task from JSON and classifies it for display. getType and
 * hasReward both build on hasInstallReward, so changing that test changes both results.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadAppTask : Parcelable {

    @SerializedName("install_reward_noads_day")
    var installRewardNoAdsDays: Int = 0
    @SerializedName("un_recv_reward")
    var unRecvReward: Int = 0
    @SerializedName("game_name")
    val gameName: String = ""
    @SerializedName("install_status")
    var installStatus = 100

    @SerializedName("unlcok_reward_limit")
    var unlockRewardLimit: Int = 0

    @SerializedName("landing_book")
    var landingBook: WelfareReadAppLandingBook? = null

    /**
     * The checks run in order and the first match wins. Status 200 with 3 no-ads days gives 2 even
     * when unRecvReward is 5. Status 200 with 0 days and unRecvReward 5 gives 3. Status 100 with
     * nothing to receive gives 0, and anything else gives 1.
     */
    fun getType(): Int{
        return when{
            hasInstallReward() -> 2
            unRecvReward > 0 -> 3
            installStatus == 100 -> 0
            else -> 1
        }
    }

    fun hasInstallReward(): Boolean{
        return installStatus == 200 && installRewardNoAdsDays > 0
    }

    /**
     * True exactly when getType returns 2 or 3.
     */
    fun hasReward(): Boolean{
        return hasInstallReward() || unRecvReward > 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class ReadAppTaskCreator : Parcelable.Creator<WelfareReadAppTask> {
        override fun createFromParcel(`in`: Parcel): WelfareReadAppTask? {
            return if (`in`.readInt() != 0) WelfareReadAppTask() else null
        }

        override fun newArray(size: Int): Array<WelfareReadAppTask?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReadAppTaskCreator()
    }
}
