/*
 * Describes one selectable challenge mode as Gson maps it: an id, a chapter count, two
 * percentages, a reward amount and a guide flag. Every property has a private setter, so once
 * parsed the values are read-only to outside code. Missing keys leave the initializer defaults of
 * 0 and false. The Parcelable creator returns null when the leading int is 0, and a default
 * instance otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingChallengeMode() : Parcelable {
    @SerializedName("id")
    var mode = 0
        private set

    @SerializedName("chapter_num")
    var chapterNum = 0
        private set

    /**
     * Both percentages arrive as whole ints and are stored exactly as received, with no scaling.
     */
    @SerializedName("success_percent")
    var successRate = 0
        private set

    @SerializedName("finished_percent")
    var finishedRate = 0
        private set

    @SerializedName("reward_num")
    var reward = 0
        private set

    @SerializedName("is_guide")
    var isGuide = false
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareReadingChallengeModeCreator()
    }

    class WelfareReadingChallengeModeCreator : Parcelable.Creator<WelfareReadingChallengeMode?> {
        override fun createFromParcel(source: Parcel): WelfareReadingChallengeMode? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareReadingChallengeMode()
            }
        }

        override fun newArray(size: Int): Array<WelfareReadingChallengeMode?> {
            return arrayOfNulls(size)
        }
    }

}
