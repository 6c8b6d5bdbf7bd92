/*
 * Holds one reading bounty option whose fields Gson fills from the JSON keys named in the
 * annotations. The setters are private, so the values come only from deserialization. Parcelling
 * writes just a marker, so a recreated instance has every field back at 0.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingBountyMode() : Parcelable {
    /** 奖励模式 */
    @SerializedName("id")
    var mode: Int = 0 // 通过它来看是哪种阅读方案
        private set
    @SerializedName("coin_reward")
    var coinReward: Int = 0 // 金币的奖励
        private set
    @SerializedName("coupon_rate")
    var couponReward: Int = 0 // 优惠券奖励
        private set
    @SerializedName("goal_chapter_num")
    var chapterNum: Int = 0 // 当前模式要求阅读的章节数量
        private set
    @SerializedName("chapter_avg")
    var chapterAvg: Int = 0
        private set
    @SerializedName("recent_chapter_avg")
    var recentChapterAvg: Int = 0
        private set

    /**
     * Writes only a non-null marker, and none of the fields go into the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WelfareReadingBountyMode> {
        override fun createFromParcel(parcel: Parcel): WelfareReadingBountyMode? {
            // A 0 marker gives null. Otherwise the result is an instance with every field at 0.
            return when (parcel.readInt()) {
                0 -> null
                else -> WelfareReadingBountyMode()
            }
        }

        override fun newArray(size: Int): Array<WelfareReadingBountyMode?> {
            return arrayOfNulls(size)
        }
    }
}
