/*
 * A daily reward summary parsed from JSON: two flags for today, a total under "no_ad_dur", and the
 * per-step list of WelfareHeyBeautyDailyBean. Every property has a private setter, so outside code
 * cannot assign them after parsing. Parcelling writes only a marker int, and the creator returns
 * null for 0 or otherwise a new instance with defaults.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareHeyBeautyDailyEntity() : Parcelable  {

    @SerializedName("today_has_reward")
    var todayHasReward: Boolean = false
        private set

    @SerializedName("today_can_reward")
    var todayCanReward: Boolean = false
        private set

    @SerializedName("no_ad_dur")
    var totalCardDur: Long = 0
        private set

    /**
     * Null when the response has no "steps" key; callers need to check before iterating.
     */
    @SerializedName("steps")
    var dailyBean: List<WelfareHeyBeautyDailyBean>? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The steps list and flags are not written, only the marker int.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareHeyBeautyDailyEntity?> = WelfareHeyBeautyDailyEntityCreator()
    }
    class WelfareHeyBeautyDailyEntityCreator : Parcelable.Creator<WelfareHeyBeautyDailyEntity?> {
        override fun createFromParcel(`in`: Parcel): WelfareHeyBeautyDailyEntity? {
            return if (`in`.readInt() == 0) null else
                WelfareHeyBeautyDailyEntity()
        }

        override fun newArray(size: Int): Array<WelfareHeyBeautyDailyEntity?> = arrayOfNulls(size)
    }
}
