/*
 * Describes one category entry with an id, an optional name and a selection flag, and writes them
 * to a Parcel in a fixed order so CREATOR can rebuild it.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable

data class Category(var BclassificationId: Int,
                    var Bclassification: String?,
                    var is_select:Boolean) : Parcelable{

    /**
     * The order must match writeToParcel: id, then name, then the flag stored as 1 or 0, where
     * only 1 reads back as true.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            1 == source.readInt()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(BclassificationId)
        dest.writeString(Bclassification)
        dest.writeInt(if (is_select) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Category> = object : Parcelable.Creator<Category> {
            override fun createFromParcel(source: Parcel) = Category(source)
            override fun newArray(size: Int) = arrayOfNulls<Category>(size)
        }
    }
}
