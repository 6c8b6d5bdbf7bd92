/*
 * Keeps listening totals: today's total, the date it belongs to, and per-book maps for today and
 * for all time, keyed by a Long id. It is stored as JSON under short serialized names and also
 * travels as a Parcelable, whose write and read sides must keep the same field order.
 */
package com.daltedex.literaturemodule.audio.utils

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.LinkedHashMap

data class AudioTimeInfo(
    @SerializedName("a") var todayAudioTime: Long = 0,
    @SerializedName("b") var todayDate: String = "",
    @SerializedName("c") var todayBookAudioTime: MutableMap<Long, Long> = mutableMapOf(),
    @SerializedName("d") var totalBookAudioTime: MutableMap<Long, Long> = mutableMapOf()
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(todayAudioTime)
        parcel.writeString(todayDate)
        // Each map is written as its size followed by key and value pairs; the reader needs the
        // size to know how many pairs follow.
        parcel.writeInt(todayBookAudioTime.size)
        for (entry in todayBookAudioTime.entries) {
            parcel.writeLong(entry.key)
            parcel.writeLong(entry.value)
        }

        parcel.writeInt(totalBookAudioTime.size)
        for (entry in totalBookAudioTime.entries) {
            parcel.writeLong(entry.key)
            parcel.writeLong(entry.value)
        }
    }

    companion object CREATOR : Parcelable.Creator<AudioTimeInfo> {
        override fun createFromParcel(parcel: Parcel): AudioTimeInfo {
            val todayAudioTime = parcel.readLong()
            val todayDate = parcel.readString()
            val todayAudioTimeSize = parcel.readInt()
            val todayBookAudioTime = LinkedHashMap<Long, Long>(todayAudioTimeSize)
            for (i in 0 until todayAudioTimeSize) {
                // The key is read before the value because an indexed assignment evaluates its
                // index argument first.
                todayBookAudioTime[parcel.readLong()] = parcel.readLong()
            }
            val totalBookAudioTimeSize = parcel.readInt()
            val totalBookAudioTime = LinkedHashMap<Long, Long>(totalBookAudioTimeSize)
            for (i in 0 until totalBookAudioTimeSize) {
                totalBookAudioTime[parcel.readLong()] = parcel.readLong()
            }
            // A null date string from the parcel throws here rather than yielding a default.
            return AudioTimeInfo(todayAudioTime, todayDate!!, todayBookAudioTime, totalBookAudioTime)
        }

        override fun newArray(size: Int): Array<AudioTimeInfo?> {
            return arrayOfNulls(size)
        }
    }
}
