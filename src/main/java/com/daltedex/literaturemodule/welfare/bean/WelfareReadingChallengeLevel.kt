/*
 * Describes one challenge level as Gson maps it: its level number, the chapter count it asks for,
 * a user count and a finished flag. WelfareReadingChallengeEntity.getCurrentLevel reads isFinished
 * to choose the level in progress.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingChallengeLevel() : Parcelable {

    @SerializedName("level")
    var level = 0
        private set

    @SerializedName("chapters_num")
    var chapterNum = 0
        private set

    @SerializedName("remain_user")
    var finishedUser = 0

    /**
     * An int flag rather than a Boolean. When the current level is chosen, only the value 0 counts
     * as unfinished, so any other number is treated as finished.
     */
    @SerializedName("finished")
    var isFinished = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareReadingChallengeLevelCreator()
    }

    class WelfareReadingChallengeLevelCreator : Parcelable.Creator<WelfareReadingChallengeLevel?> {
        override fun createFromParcel(source: Parcel): WelfareReadingChallengeLevel? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareReadingChallengeLevel()
            }
        }

        override fun newArray(size: Int): Array<WelfareReadingChallengeLevel?> {
            return arrayOfNulls(size)
        }
    }

}
