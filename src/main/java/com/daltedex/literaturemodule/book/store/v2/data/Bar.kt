/*
 * A parcelable entry holding a gender code, a title and a selected flag. writeToParcel and
 * BarCreator handle them in the same int, string, int order.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

data class Bar(var gender: Int, var title: String?, var selected: Int) : Parcelable{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel){
        writeInt(gender)
        writeString(title)
        writeInt(selected)
    }

    class BarCreator : Parcelable.Creator<Bar>{
        /**
         * Arguments are read positionally, mirroring writeToParcel's order.
         */
        override fun createFromParcel(parcel: Parcel): Bar =
            Bar(parcel.readInt(), parcel.readString(), parcel.readInt())

        override fun newArray(size: Int): Array<Bar?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Bar> = BarCreator()
    }
}
