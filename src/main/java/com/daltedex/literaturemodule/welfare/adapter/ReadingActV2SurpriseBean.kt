/*
 * Describes one day on the surprise gift track and can be written to and read from a Parcel.
 * writeToParcel and CREATOR must keep the same field order, because the fields are read back by
 * position only.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.os.Parcel
import android.os.Parcelable

data class ReadingActV2SurpriseBean(
    val dayIndex: Int,
    val isToday: Boolean,
    val isAcquired: Boolean,
    val rewardNum: Int?,
    val isCompleted: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dayIndex)
        // Booleans are stored as ints, 1 for true and 0 for false, and the reader treats any
        // nonzero int as true.
        parcel.writeInt(if (isToday) 1 else 0)
        parcel.writeInt(if (isAcquired) 1 else 0)
        // presence flag followed by the value when rewardNum is set
        if (rewardNum != null) {
            parcel.writeInt(1)
            parcel.writeInt(rewardNum)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (isCompleted) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReadingActV2SurpriseBean> {
            // Kotlin evaluates arguments left to right, which keeps the reads in write order. For
            // rewardNum, a flag of 0 yields null without reading another int; the sequence 1 then
            // 30 yields 30.
            override fun createFromParcel(parcel: Parcel) = ReadingActV2SurpriseBean(
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readInt() != 0
            )

            override fun newArray(size: Int) = arrayOfNulls<ReadingActV2SurpriseBean>(size)
        }
    }
}
