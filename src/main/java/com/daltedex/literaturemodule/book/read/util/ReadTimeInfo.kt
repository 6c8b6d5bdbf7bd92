/*
 * Holds one day's reading and unlock counters plus lifetime per-book reading time, with every map
 * keyed by book id. The data can be stored two ways: as JSON with single-letter keys through the
 * Gson annotations, and through an Android Parcel. The hand-written writeToParcel and
 * createFromParcel must keep the exact same field order and encoding. Each map goes out as its
 * size followed by key/value pairs, and the nullable book id is preceded by an int presence flag.
 */
package com.daltedex.literaturemodule.book.read.util

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Fields are mutable so that the tracker can update one shared instance in place instead of
 * copying it.
 */
data class ReadTimeInfo(
    @SerializedName("a")
    var todayReadTime: Long = 0L,
    @SerializedName("b")
    var todayDate: String = "",
    @SerializedName("c")
    var todayBookReadTime: MutableMap<Long, Long> = mutableMapOf(),
    @SerializedName("d")
    var totalBookReadTime: MutableMap<Long, Long> = mutableMapOf(),
    @SerializedName("e")
    var lastDeepReadBook: Long? = null,
    @SerializedName("f")
    var todayUnlockTimes: Int = 0,
    @SerializedName("g")
    var todayBookUnlockTimes: MutableMap<Long, Int> = mutableMapOf(),
) : Parcelable {
    /**
     * The order written here must match the order read in createFromParcel exactly, or every later
     * field is misread.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(todayReadTime)
        dest.writeString(todayDate)
        // A map is flattened as count then pairs. For example, {7 to 120, 9 to 30} becomes 2, 7,
        // 120, 9, 30.
        dest.writeInt(todayBookReadTime.size)
        todayBookReadTime.forEach {
            dest.writeLong(it.key)
            dest.writeLong(it.value)
        }
        dest.writeInt(totalBookReadTime.size)
        totalBookReadTime.forEach {
            dest.writeLong(it.key)
            dest.writeLong(it.value)
        }
        // Parcel has no nullable long, so 1 then the value means present and a lone 0 means null.
        if (lastDeepReadBook != null) {
            dest.writeInt(1)
            dest.writeLong(lastDeepReadBook!!)
        } else {
            dest.writeInt(0)
        }
        dest.writeInt(todayUnlockTimes)
        dest.writeInt(todayBookUnlockTimes.size)
        todayBookUnlockTimes.forEach {
            dest.writeLong(it.key)
            dest.writeInt(it.value)
        }
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds the creator through this static CREATOR field, so it must keep that name.
     */
    companion object CREATOR : Parcelable.Creator<ReadTimeInfo> {
        override fun createFromParcel(parcel: Parcel): ReadTimeInfo {
            val todayReadTime = parcel.readLong()
            // Fails with an exception if the parcel holds a null string here; writeToParcel only
            // writes the non-null todayDate.
            val todayDate = parcel.readString()!!

            val todayBookReadTime = mutableMapOf<Long, Long>()
            val todayBookReadTimeSize = parcel.readInt()
            // A size of zero leaves the map empty, and a repeated key keeps its last value.
            repeat(todayBookReadTimeSize) {
                val key = parcel.readLong()
                val value = parcel.readLong()
                todayBookReadTime[key] = value
            }

            val totalBookReadTime = mutableMapOf<Long, Long>()
            val totalBookReadTimeSize = parcel.readInt()
            repeat(totalBookReadTimeSize) {
                val key = parcel.readLong()
                val value = parcel.readLong()
                totalBookReadTime[key] = value
            }

            // Any nonzero flag counts as present, which mirrors the 1/0 written by writeToParcel.
            val lastDeepReadBook = if (parcel.readInt() != 0) {
                parcel.readLong()
            } else {
                null
            }

            val todayUnlockTimes = parcel.readInt()
            val todayBookUnlockTimes = mutableMapOf<Long, Int>()
            val todayBookUnlockTimesSize = parcel.readInt()
            repeat(todayBookUnlockTimesSize) {
                val key = parcel.readLong()
                // Values are read as int, not long, to match the writeInt used for unlock counts.
                val value = parcel.readInt()
                todayBookUnlockTimes[key] = value
            }

            return ReadTimeInfo(
                todayReadTime,
                todayDate,
                todayBookReadTime,
                totalBookReadTime,
                lastDeepReadBook,
                todayUnlockTimes,
                todayBookUnlockTimes
            )
        }

        override fun newArray(size: Int): Array<ReadTimeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
