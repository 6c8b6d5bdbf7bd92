/*
 * Carries a finished-book option through a Parcel: an int id, a nullable title and a selected
 * flag. The Parcel constructor must read fields in the same order writeToParcel writes them.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable

data class BookFinished(var book_finish_id: Int,
                        var book_finish_title: String?,
                        var is_select:Boolean) : Parcelable {
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            1 == source.readInt()
    )



    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(book_finish_id)
        writeString(book_finish_title)
        // Stored as 1 or 0; any other int reads back as false.
        writeInt((if (is_select) 1 else 0))
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookFinished> = object : Parcelable.Creator<BookFinished> {
            override fun createFromParcel(source: Parcel): BookFinished = BookFinished(source)
            override fun newArray(size: Int): Array<BookFinished?> = arrayOfNulls(size)
        }
    }
}
