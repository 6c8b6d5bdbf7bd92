/*
 * Holds sign-in settings as Gson maps them: a per-day reading duration, a show-all-rewards switch,
 * an experiment group label, and fields for groups 2 and 3 about today's half reward. The
 * Parcelable members follow the same marker-int pattern as the other welfare beans.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareSignV2Info() : Parcelable {
    @SerializedName("read_duration_perday")
    var readDurationPerday = 0  //小说阅读时长

    @SerializedName("show_all_reward")
    var showAllReward = false   //是否显示全部奖励

    /**
     * A string that defaults to "0" when the key is missing, so group checks compare strings
     * rather than numbers.
     */
    @SerializedName("exp_group")
    var expGroup = "0"

    @SerializedName("group2_today_half_finished")
    var group2TodayHalfFinished = false

    @SerializedName("group2_today_half_reward")
    var group2TodayHalfReward = 0

    @SerializedName("group3_today_half_reward_status")
    var group3TodayHalfRewardStatus = 0

    companion object {
        @JvmField
        val CREATOR = WelfareSignV2InfoCreator()
    }

    class WelfareSignV2InfoCreator : Parcelable.Creator<WelfareSignV2Info?> {
        override fun createFromParcel(source: Parcel): WelfareSignV2Info? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareSignV2Info()
            }
        }

        override fun newArray(size: Int): Array<WelfareSignV2Info?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

}
