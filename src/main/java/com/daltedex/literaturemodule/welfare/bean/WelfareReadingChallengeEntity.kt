/*
 * Carries a reading-challenge response as Gson maps it: the selectable modes, the selected mode
 * id, the ordered levels and an optional upgrade offer. getCurrentLevel picks the level in
 * progress from levelList, and isUpLevel reports whether an upgrade block arrived. Most setters
 * are private, so outside code reads these values while JSON parsing fills them.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingChallengeEntity() : Parcelable {
    @SerializedName("select_id")
    var modeId = 0
        private set

    @SerializedName("selector_list")
    var modeList: List<WelfareReadingChallengeMode>? = null
        private set

    @SerializedName("steps")
    var levelList: List<WelfareReadingChallengeLevel>? = null
        private set

    @SerializedName("status")
    var status = 0
        private set

    @SerializedName("been_unlocked_chapter_num")
    var unlockedCount = 0

    @SerializedName("remain_dur")
    var duration: Long = 0

    @SerializedName("upgrade")
    var upgradeLevel: WelfareReadingChallengeUpgrade? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    /**
     * Returns the first level with isFinished == 0, or the last level once all are finished.
     * Returns null if levelList is null. An empty list also returns null.
     */
    fun getCurrentLevel(): WelfareReadingChallengeLevel? {
        // Take levels 1, 2 and 3 where only level 1 has isFinished set to 1: the first scan stops
        // at level 2. When every level is finished, the elvis operator falls back to level 3.
        return levelList?.firstOrNull { it.isFinished == 0 } ?: levelList?.lastOrNull()
    }

    /**
     * True whenever the response carried an upgrade object, whatever that object contains.
     */
    fun isUpLevel(): Boolean {
        return upgradeLevel != null
    }

    companion object {
        @JvmField
        val CREATOR = WelfareReadingChallengeEntityCreator()
    }

    class WelfareReadingChallengeEntityCreator : Parcelable.Creator<WelfareReadingChallengeEntity?> {
        override fun createFromParcel(source: Parcel): WelfareReadingChallengeEntity? {
            val isRead = source.readInt()
            return if (isRead == 0) null else WelfareReadingChallengeEntity()
        }

        override fun newArray(size: Int): Array<WelfareReadingChallengeEntity?> {
            return arrayOfNulls(size)
        }
    }

}
