/*
 * Holds the outcome of one festival draw, filled from JSON by Gson through the serialized names,
 * and passed between Android components as a Parcelable. writeToParcel and the creator must use
 * the same order: marker, reward id, remaining count, then the reward item as a JSON string or
 * null. The creator's nullable return means readers of this parcel must handle null.
 */
package com.daltedex.literaturemodule.welfare.festival.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.welfare.bean.WelfareActFestivalRewardItem
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ActFestivalDrawResult : Parcelable {
    @SerializedName("id")
    var rewardId: Int = 0

    @SerializedName("remain_turkey_num")
    var turkeyNum: Int = 0

    @SerializedName("draw_result")
    var rewardItem: WelfareActFestivalRewardItem? = null

    override fun describeContents(): Int {
        return 0
    }

    // A presence marker is parcelled first, then the fields; rewardItem is written as JSON.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeInt(rewardId)
        dest.writeInt(turkeyNum)
        // A null rewardItem writes a null string, which readString returns as null, so rewardItem
        // comes back null rather than failing in Gson.
        dest.writeString(rewardItem?.let { Gson().toJson(it) })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActFestivalDrawResult> = ActFestivalDrawResultCreator()
    }

    class ActFestivalDrawResultCreator : Parcelable.Creator<ActFestivalDrawResult> {
        /**
         * Reads the marker first, so a stream that starts with 0 yields null without consuming any
         * field values.
         */
        override fun createFromParcel(source: Parcel): ActFestivalDrawResult? {
            val first = source.readInt()
            // A leading 0 yields null. Any other value yields a new instance with the fields the
            // sender wrote.
            return if (first == 0) null else ActFestivalDrawResult().apply {
                rewardId = source.readInt()
                turkeyNum = source.readInt()
                rewardItem = source.readString()?.let {
                    Gson().fromJson(it, WelfareActFestivalRewardItem::class.java)
                }
            }
        }

        override fun newArray(size: Int): Array<ActFestivalDrawResult?> {
            return arrayOfNulls(size)
        }
    }
}
