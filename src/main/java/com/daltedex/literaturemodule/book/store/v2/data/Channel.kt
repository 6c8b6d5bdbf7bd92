/*
 * Carries a channel's id, gender, selected value and title between Android components as a
 * Parcelable. CREATOR builds each instance through the secondary constructor, which must read
 * fields in the same order that writeToParcel writes them.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

data class Channel(
    val id: Int,
    val gender: Int,
    val selected: Int,
    val title: String?
) : Parcelable {
    /**
     * Reads three ints and then the nullable title, matching the write order exactly; a mismatch
     * would shift every later value.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(gender)
        parcel.writeInt(selected)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Channel> {
        override fun createFromParcel(parcel: Parcel): Channel {
            return Channel(parcel)
        }

        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }
    }
}
