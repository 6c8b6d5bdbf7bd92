/*
 * Gson-mapped pair of ints read from the sort_title and book_finished keys. It is parcelled like
 * its sibling types as a lone marker int, which reads back as a fresh instance with default
 * values.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class JumpParameter() : Parcelable {

    @SerializedName("sort_title")
    var sortTitle = 0

    /**
     * Stays -1 when the JSON has no book_finished key, because Gson builds the object through the
     * no-arg constructor.
     */
    @SerializedName("book_finished")
    var bookFinished = -1

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<JumpParameter> {
            override fun createFromParcel(parcel: Parcel): JumpParameter? {
                return if (parcel.readInt() != 0) JumpParameter() else null
            }

            override fun newArray(size: Int): Array<JumpParameter?> {
                return arrayOfNulls(size)
            }
        }
    }
}
