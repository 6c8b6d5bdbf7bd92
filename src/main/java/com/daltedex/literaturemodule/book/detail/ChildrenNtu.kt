/*
 * Carries a count and an ntu string between Android components as a Parcelable.
 */
package com.daltedex.literaturemodule.book.detail

import android.os.Parcel
import android.os.Parcelable

data class ChildrenNtu(val cnt: Int, val ntu: String) : Parcelable {
    /**
     * Reads an int and then a string, the same order writeToParcel writes them; changing one order
     * alone corrupts the values.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString()!!) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(cnt)
        parcel.writeString(ntu)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a Parcelable's factory through a static field named CREATOR.
     */
    companion object CREATOR : Parcelable.Creator<ChildrenNtu> {
        override fun createFromParcel(parcel: Parcel): ChildrenNtu {
            return ChildrenNtu(parcel)
        }

        override fun newArray(size: Int): Array<ChildrenNtu?> {
            return arrayOfNulls(size)
        }
    }
}
