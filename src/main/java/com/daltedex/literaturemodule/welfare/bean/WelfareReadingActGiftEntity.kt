/*
 * Tracks a reading reward: days required, days finished, reward amount and status, all filled from
 * JSON by Gson. WelfareReadingActV2Entity holds two of these, one for each term.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingActGiftEntity() : Parcelable {
    /**
     * Defaults to 5 when the JSON omits limit_days. Being a val, it is changed after construction
     * only by Gson's reflective assignment.
     */
    @SerializedName("limit_days")
    val limitDays = 5

    /**
     * Together with limitDays this gives progress such as 3 of 5. Nothing in this class keeps it
     * at or below limitDays.
     */
    @SerializedName("finished_days")
    var finishedDays = 0
        private set

    @SerializedName("reward_num")
    var rewardNum = 0
        private set

    //状态
    @SerializedName("status")
    var status = 0

    // the creator only checks this marker before building a new instance
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareReadingActGiftEntity> = ReadingActGiftEntityCreator()
    }

    class ReadingActGiftEntityCreator : Parcelable.Creator<WelfareReadingActGiftEntity> {
        override fun createFromParcel(parcel: Parcel): WelfareReadingActGiftEntity? {
            // Returns null if the marker is 0. Otherwise it returns a new instance whose limitDays
            // starts at 5.
            return if (parcel.readInt() != 0) WelfareReadingActGiftEntity() else null
        }

        override fun newArray(size: Int): Array<WelfareReadingActGiftEntity?> {
            // Returns an array of the requested size with every slot null.
            return arrayOfNulls(size)
        }
    }
}
