/*
 * Holds the upgrade offer attached to a reading challenge: chapters still to read, the chapter
 * limits before and after upgrading, and the reward for continuing.
 * WelfareReadingChallengeEntity.isUpLevel is true exactly when this object is present. Any key
 * missing from the JSON leaves its count at 0.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingChallengeUpgrade() : Parcelable {

    /**
     * Of the four fields, only remainChaps keeps a public setter, so callers may change it after
     * parsing.
     */
    @SerializedName("remain_chapter_num")
    var remainChaps = 0

    @SerializedName("last_chapter_limit")
    var beforeChaps = 0
        private set

    @SerializedName("continue_chapter_limit")
    var afterChaps = 0
        private set

    @SerializedName("continue_reward_num")
    var afterReward = 0
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareReadingChallengeUpgradeCreator()
    }

    class WelfareReadingChallengeUpgradeCreator : Parcelable.Creator<WelfareReadingChallengeUpgrade?> {
        override fun createFromParcel(source: Parcel): WelfareReadingChallengeUpgrade? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareReadingChallengeUpgrade()
            }
        }

        override fun newArray(size: Int): Array<WelfareReadingChallengeUpgrade?> {
            return arrayOfNulls(size)
        }
    }

}
