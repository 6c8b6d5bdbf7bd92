/*
 * Describes one day of a continuous-reading schedule: its day label, its task list, its finished
 * and today values, and its reward totals, all filled by Gson from the annotated keys.
 * writeToParcel writes only the marker, so createFromParcel returns null for a zero marker.
 * Otherwise it returns a new step with every property at its default, such as a null task list and
 * zero rewards.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
class ContinueReadTaskStep: Parcelable {

    @SerializedName("day")
    var day = ""

    @SerializedName("tasks")
    var taskList: MutableList<ContinueReadTask>? = null

    @SerializedName("is_finished")
    var isFinished = 0

    @SerializedName("is_today")
    var isToday = 0

    @SerializedName("total_reward_num")
    var totalRewardNum = 0

    @SerializedName("both_finished_reward")
    var bothFinishedReward = 0

    /**
     * It has no serialized name, so Gson sets it only from a key named isTomorrow.
     */
    var isTomorrow = false

    override fun describeContents(): Int {
        return 0
    }

    // Only a presence marker is parceled; the properties are not written.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<ContinueReadTaskStep> {
        override fun createFromParcel(source: Parcel): ContinueReadTaskStep? {
            val i = source.readInt()
            if (i != 0) {
                return ContinueReadTaskStep()
            }
            return null
        }

        override fun newArray(size: Int): Array<ContinueReadTaskStep?> {
            return arrayOfNulls(size)
        }
    }
}
