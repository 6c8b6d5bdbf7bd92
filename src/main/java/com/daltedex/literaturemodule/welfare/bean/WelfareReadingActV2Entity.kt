/*
 * Combines two reading-gift states from one response: last_term holds the previous term's
 * participation reward, and this_term holds the current term's surprise reward. Both use
 * WelfareReadingActGiftEntity, so the same days, reward and status fields describe each one.
 * Parcelling uses the shared marker int and nested creator.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingActV2Entity() : Parcelable {

    /**
     * last_term中表示 上周期阅读参与奖励的状态
     */
    @SerializedName("last_term")
    var participationGift: WelfareReadingActGiftEntity? = null
        /**
         * Either gift is null when its key is missing from the JSON, so each one needs a null
         * check before use.
         */
        private set

    /**
     * this_term中表示 本周期阅读惊喜奖励的状态
     */
    @SerializedName("this_term")
    var surpriseGift: WelfareReadingActGiftEntity? = null
        private set

    // the creator only checks this marker before building a new instance
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Android finds this static field by name when recreating the object from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareReadingActV2Entity> = ReadingActV2EntityCreator()
    }

    class ReadingActV2EntityCreator : Parcelable.Creator<WelfareReadingActV2Entity> {
        override fun createFromParcel(parcel: Parcel): WelfareReadingActV2Entity? {
            // A 0 marker gives null. Otherwise the new instance starts with both gifts null.
            return if (parcel.readInt() != 0) WelfareReadingActV2Entity() else null
        }

        override fun newArray(size: Int): Array<WelfareReadingActV2Entity?> {
            // Returns an array of the requested size with every slot null.
            return arrayOfNulls(size)
        }
    }
}
