/*
 * Parcels id and then name, and the Parcel constructor reads them back in that same order.
 * Changing one order without the other swaps the fields.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable

/** A label (tag) inside a CategoryGroup. */
data class CategoryLabel(var id: Int, var name: String?) : Parcelable {

    /**
     * A null name survives the round trip, because readString returns null for a written null.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeString(name)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CategoryLabel> = object : Parcelable.Creator<CategoryLabel> {
            override fun createFromParcel(source: Parcel) = CategoryLabel(source)
            override fun newArray(size: Int) = arrayOfNulls<CategoryLabel>(size)
        }
    }
}
