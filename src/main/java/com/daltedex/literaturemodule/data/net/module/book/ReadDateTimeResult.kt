/*
 * Wraps an optional list of DayTime entries for parcelling: a presence flag, the size, then each
 * entry's fields written inline through DayTime.writeToParcel rather than as a parcelable. For
 * that reason the creator rebuilds each entry with DayTime.CREATOR directly, and the two sides
 * must keep the same order.
 */
package com.daltedex.literaturemodule.data.net.module.book

import android.os.Parcel
import android.os.Parcelable

data class ReadDateTimeResult(val days: List<DayTime>? = null) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (days != null) {
            dest.writeInt(1)
            dest.writeInt(days.size)
            days.forEach {
                it.writeToParcel(dest, 0)
            }
        } else
            dest.writeInt(0)
    }

    class ReadDateTimeResultCreator : Parcelable.Creator<ReadDateTimeResult> {
        override fun createFromParcel(source: Parcel): ReadDateTimeResult {
            val days: ArrayList<DayTime>?
            if (source.readInt() != 0) {
                // A null list and an empty list stay distinct: flag 0 gives null, while flag 1
                // with size 0 gives an empty list.
                var size = source.readInt()
                days = ArrayList(size)
                while (size != 0) {
                    days.add(DayTime.CREATOR.createFromParcel(source))
                    size--
                }
            } else {
                days = null
            }
            return ReadDateTimeResult(days)
        }

        override fun newArray(size: Int): Array<ReadDateTimeResult?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReadDateTimeResult> = ReadDateTimeResultCreator()
    }

}
