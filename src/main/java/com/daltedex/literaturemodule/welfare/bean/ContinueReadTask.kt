/*
 * Carries one continuous-reading task as parsed from JSON: its type, chapter limit, reward,
 * finished value and read-time limit, plus a campaign book name. It moves through a Parcel behind
 * a leading marker, and createFromParcel reads the fields in the same order writeToParcel writes
 * them.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
class ContinueReadTask: Parcelable {

    @SerializedName("type")
    var type = ""

    @SerializedName("chapter_limit")
    var chapterLimit = 0

    @SerializedName("reward_num")
    var rewardNum = 0

    @SerializedName("is_finished")
    var isFinished = 0

    @SerializedName("reading_times_limit")
    var readTimeLimit = 0L

    /**
     * It has no SerializedName annotation, so Gson matches this property by its own name.
     */
    var campBookName = ""

    fun getReadMins(): Long {
        // Integer division drops the remainder, so a limit of 150 gives 2.
        return readTimeLimit / 60
    }

    override fun describeContents(): Int {
        return 0
    }

    // A presence marker is parceled first, followed by the properties.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        dest.writeString(type)
        dest.writeInt(chapterLimit)
        dest.writeInt(rewardNum)
        dest.writeInt(isFinished)
        dest.writeLong(readTimeLimit)
        dest.writeString(campBookName)
    }

    companion object CREATOR : Parcelable.Creator<ContinueReadTask> {
        /**
         * A zero marker yields null. Any other value yields a new instance holding the property
         * values read from the parcel.
         */
        override fun createFromParcel(source: Parcel): ContinueReadTask? {
            val i = source.readInt()
            if (i != 0) {
                val task = ContinueReadTask()
                // A null string read back becomes an empty string, so type and campBookName are
                // never null after unparceling.
                task.type = source.readString() ?: ""
                task.chapterLimit = source.readInt()
                task.rewardNum = source.readInt()
                task.isFinished = source.readInt()
                task.readTimeLimit = source.readLong()
                task.campBookName = source.readString() ?: ""
                return task
            }
            return null
        }

        override fun newArray(size: Int): Array<ContinueReadTask?> {
            return arrayOfNulls(size)
        }
    }
}
