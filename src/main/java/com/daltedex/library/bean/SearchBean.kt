/*
 * Data class with one nullable tag that parcels as a single string, so a null tag stays null after
 * a round trip.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable

data class SearchBean(var defaltTag: String? = null) : Parcelable {

    /**
     * Used by CREATOR; reads the one string that writeToParcel wrote.
     */
    constructor(parcel: Parcel) : this(parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(defaltTag)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SearchBean> {
        override fun createFromParcel(parcel: Parcel): SearchBean {
            return SearchBean(parcel)
        }

        override fun newArray(size: Int): Array<SearchBean?> {
            return arrayOfNulls(size)
        }
    }
}
