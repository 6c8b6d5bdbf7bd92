/*
 * Holds a day label and a count, parcelling them as a string then an int, which DayTimeCreator
 * reads back in that same order to rebuild the value.
 */
package com.daltedex.literaturemodule.data.net.module.book

import android.os.Parcel
import android.os.Parcelable

data class DayTime(val day: String? = null, val times: Int = 0) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(day)
        dest.writeInt(times)
    }

    class DayTimeCreator : Parcelable.Creator<DayTime> {
        override fun createFromParcel(source: Parcel): DayTime {
            return DayTime(source.readString(), source.readInt())
        }

        override fun newArray(size: Int): Array<DayTime?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DayTime> = DayTimeCreator()
    }
}
