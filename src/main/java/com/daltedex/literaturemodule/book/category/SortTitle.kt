/*
 * Gson fills this class from either the long or the short JSON names. It travels between screens
 * as a Parcelable, writing the id, the title and the selection flag in that order.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/** One sort order of the category filter (popular, newest, ...), as the server lists it. */
data class SortTitle(
        @SerializedName(value = "sort_title_id", alternate = ["id"])
        var sort_title_id: Int,
        @SerializedName(value = "sort_title", alternate = ["name"])
        var sort_title: String?,
        var is_select: Boolean
) : Parcelable {

    /**
     * Only 1 reads back as selected; any other int means not selected.
     */
    constructor(source: Parcel) : this(source.readInt(), source.readString(), 1 == source.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(sort_title_id)
        dest.writeString(sort_title)
        // The Boolean is parcelled as an int: 1 for selected and 0 otherwise, which matches the
        // reading constructor.
        dest.writeInt(if (is_select) 1 else 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SortTitle> = object : Parcelable.Creator<SortTitle> {
            override fun createFromParcel(source: Parcel) = SortTitle(source)
            override fun newArray(size: Int) = arrayOfNulls<SortTitle>(size)
        }
    }
}
