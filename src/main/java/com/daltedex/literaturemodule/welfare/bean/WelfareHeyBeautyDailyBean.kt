/*
 * One item of the "steps" list in WelfareHeyBeautyDailyEntity, holding a label, a reward flag, a
 * coin count, a card duration and a highlight flag. Outside code can only read them, since
 * dateName is a val and the rest have private setters. Parcelable support writes only the int 1,
 * and the creator maps 0 to null and any other value to a fresh default object.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareHeyBeautyDailyBean() : Parcelable {
    @SerializedName("date_name")
    val dateName: String = ""

    @SerializedName("has_reward")
    var hasReward: Boolean = false
        private set

    @SerializedName("coin_num")
    var coins: Int = 0
        private set

    /**
     * Long, like totalCardDur in WelfareHeyBeautyDailyEntity, while coins is an Int.
     */
    @SerializedName("no_ad_card_dur")
    var cards: Long = 0
        private set

    @SerializedName("high_light")
    var isHighlight: Boolean = false
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareHeyBeautyDailyBean?> = WelfareHeyBeautyDailyBeanCreator()
    }

    class WelfareHeyBeautyDailyBeanCreator : Parcelable.Creator<WelfareHeyBeautyDailyBean?> {
        override fun createFromParcel(`in`: Parcel): WelfareHeyBeautyDailyBean? {
            // Rebuilds an instance with default values: false flags, zero counts and an empty
            // dateName.
            return if (`in`.readInt() == 0) null else
                WelfareHeyBeautyDailyBean()
        }

        override fun newArray(size: Int): Array<WelfareHeyBeautyDailyBean?> = arrayOfNulls(size)
    }
}
