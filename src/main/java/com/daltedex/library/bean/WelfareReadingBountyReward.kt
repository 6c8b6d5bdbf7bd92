/*
 * Holds reading bounty progress: the finished and next bounty options, several counters and a
 * remaining duration, all mapped from JSON by the annotated keys. unlockedCount is the only
 * property with a public setter. Parcelling keeps none of these values.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingBountyReward() : Parcelable {
    @SerializedName("finished_bounty_item")
    var finishedMode: WelfareReadingBountyMode? = null
        private set
    @SerializedName("next_bounty_item")
    var nextMode: WelfareReadingBountyMode? = null
        private set
    @SerializedName("having_unlock_chapters_num")
    var unlockedCount: Int = 0 // having_unlock_chapters_num 已解锁的章节数量
    @SerializedName("day_index")
    val days = 1
    @SerializedName("updated_index")
    var upgradeTimes: Int = 0 // updated_index 升级的次数
        private set
    @SerializedName("remain_dur")
    var ongoingDuration: Long = 0 // remain_dur 本次阅读的时长
        private set

    @SerializedName("reward_num")
    var modeReward: Int = 0 // 奖励数量
        private set

    /**
     * Writes only a non-null marker, so the nested modes and counters are not parcelled.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WelfareReadingBountyReward> {
        override fun createFromParcel(parcel: Parcel): WelfareReadingBountyReward? {
            // A 0 marker gives null. Otherwise the result is a fresh instance with null modes and
            // zeroed counters.
            return when (parcel.readInt()) {
                0 -> null
                else -> WelfareReadingBountyReward()
            }
        }

        override fun newArray(size: Int): Array<WelfareReadingBountyReward?> {
            return arrayOfNulls(size)
        }
    }
}
