/*
 * Models a multi-day series-reading activity whose steps each carry isToday and isFinished int
 * flags. getTodayTask finds the first step flagged as today, and day, dayUsage and validDay derive
 * positions from it. All derived values are recomputed on every read from the current steps list.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareSeriesBookAct() : Parcelable {

    @SerializedName("sub_title")
    var subTitle: String = ""

    @SerializedName("title")
    var title: String = ""

    @SerializedName("status")
    var status: Int = 0

    @SerializedName("steps")
    var steps: List<ContinueReadTaskStep>? = null

    @SerializedName("act_total_reward_num")
    var totalRewardNum: Int = 0

    /**
     * Looks up getTodayTask()'s step with indexOf. A null steps list gives 0. With no today step,
     * indexOf(null) gives -1 unless the list holds a null entry.
     */
    val day: Int
        get() {
            return steps?.indexOf(getTodayTask()) ?: 0
        }

    val dayUsage: String
        get() {
            // Indices 0 to 3 map to "day1" through "day4". Any other result, including a null
            // list, a missing today step or an index of 4 or more, yields an empty string.
            return when (steps?.indexOf(getTodayTask())) {
                0 -> "day1"
                1 -> "day2"
                2 -> "day3"
                3 -> "day4"
                else -> ""
            }
        }
    val validDay: Int
        get() {
            // Counts today plus the steps after it. With 7 steps and today at index 2, it returns
            // 5. With no today step, or a null list, it returns 0.
            val todayIndex = steps?.indexOfFirst { it.isToday == 1 }?.takeIf { it >= 0 } ?: return 0
            return (steps?.size ?: 0) - todayIndex
        }

    val finishStepCount: Int
        get() {
            return steps?.count { it.isFinished == 1 } ?: 0
        }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareSeriesBookActCreator()
    }

    class WelfareSeriesBookActCreator : Parcelable.Creator<WelfareSeriesBookAct?> {
        override fun createFromParcel(source: Parcel): WelfareSeriesBookAct? {
            val isRead = source.readInt()
            return if (isRead == 0) null else {
                WelfareSeriesBookAct()
            }
        }

        override fun newArray(size: Int): Array<WelfareSeriesBookAct?> {
            return arrayOfNulls(size)
        }
    }

    fun getTodayTask(): ContinueReadTaskStep? {
        return steps?.firstOrNull { it.isToday == 1 }
    }
}
