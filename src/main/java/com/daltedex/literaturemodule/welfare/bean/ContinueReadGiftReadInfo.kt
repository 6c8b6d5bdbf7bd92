/*
 * Holds one day's reading record: total read time, the date, per-book read time, per-book unlock
 * counts and a total unlock count. It splits the per-book figures into the campaign book's share
 * and the sum over all other books, using the book id from CampaignConfig. The same data moves
 * through Gson under one-letter keys and through a Parcel. writeToParcel and CREATOR must keep the
 * same field order, and each map is written as its size followed by its key/value pairs.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.daltedex.library.adjust.CampaignConfig
import com.google.gson.annotations.SerializedName

@SuppressLint("ParcelCreator")
data class ContinueReadGiftReadInfo(
        @SerializedName("a")
        var todayReadTime: Long = 0L,
        @SerializedName("b")
        var todayDate: String = "",
        @SerializedName("c")
        var todayBookReadTime: MutableMap<Long, Long> = mutableMapOf(),
        @SerializedName("d")
        var todayBookUnlockTimes: MutableMap<Long, Int> = mutableMapOf(),
        @SerializedName("e")
        var todayUnlockTimes: Int = 0
): Parcelable {

    /** Today's read time and unlock times of the campaign book. */
    fun getTodayCampBookReadInfo(): Pair<Long, Int> {
        val bookId = CampaignConfig.getBookIdOutsideSpecialRange()
        // A book with no entry counts as zero read time and zero unlocks instead of failing.
        val time: Long = todayBookReadTime[bookId] ?: 0L
        val times = todayBookUnlockTimes[bookId] ?: 0
        Log.d("zzz", "today camp book read info: $time - $times")
        return Pair(time, times)
    }

    /** Today's summed read time and unlock times of all books except the campaign book. */
    fun getTodayNotCampBookReadInfo(): Pair<Long, Int> {
        val bookId = CampaignConfig.getBookIdOutsideSpecialRange()
        var time: Long = 0L
        todayBookReadTime.forEach { (key, value) ->
            if (bookId == null || key != bookId) {
                time += value
            }
        }
        var times: Int = 0
        todayBookUnlockTimes.forEach { (key, value) ->
            if (bookId == null || key != bookId) {
                times += value
            }
        }
        Log.d("zzz", "today not camp book read info: $time - $times")
        return Pair(time, times)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(todayReadTime)
        dest.writeString(todayDate)
        // Each map is written as its entry count followed by that many key/value pairs, and
        // createFromParcel reads the count and loops that many times. A map with two entries
        // writes 2 and then four values.
        dest.writeInt(todayBookReadTime.size)
        todayBookReadTime.forEach { (key, value) ->
            dest.writeLong(key)
            dest.writeLong(value)
        }
        dest.writeInt(todayBookUnlockTimes.size)
        todayBookUnlockTimes.forEach { (key, value) ->
            dest.writeLong(key)
            dest.writeInt(value)
        }
        dest.writeInt(todayUnlockTimes)
    }

    companion object CREATOR : Parcelable.Creator<ContinueReadGiftReadInfo> {
        override fun createFromParcel(source: Parcel): ContinueReadGiftReadInfo {
            val todayReadTime = source.readLong()
            // The non-null assertion holds for parcels produced by writeToParcel, because
            // todayDate is a non-null String.
            val todayDate = source.readString()!!
            var size = source.readInt()
            val todayBookReadTime = mutableMapOf<Long, Long>()
            while (size != 0) {
                val key: Long = source.readLong()
                val value = source.readLong()
                todayBookReadTime[key] = value
                size -= 1
            }
            size = source.readInt()
            val todayBookUnLockTimes = mutableMapOf<Long, Int>()
            while (size != 0) {
                val key: Long = source.readLong()
                val value = source.readInt()
                todayBookUnLockTimes[key] = value
                size -= 1
            }
            val todayUnlockTimes = source.readInt()
            return ContinueReadGiftReadInfo(todayReadTime, todayDate, todayBookReadTime, todayBookUnLockTimes, todayUnlockTimes)
        }

        override fun newArray(size: Int): Array<ContinueReadGiftReadInfo?> {
            return arrayOfNulls(size)
        }
    }
}
