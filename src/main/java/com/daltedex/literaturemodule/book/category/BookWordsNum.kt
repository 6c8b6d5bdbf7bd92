/*
 * Holds one selectable word-count option (selection flag, id and optional title) and copies those
 * fields through a Parcel so Android components can pass it along.
 */
package com.daltedex.literaturemodule.book.category

import android.os.Parcel
import android.os.Parcelable

data class BookWordsNum(
        var is_select: Boolean,
        var word_num_id: Int,
        var word_num_title: String?
) : Parcelable{

    /**
     * Reads the fields in the order writeToParcel writes them, and the flag comes back true only
     * when the stored int is 1.
     */
    constructor(source: Parcel) : this(
            1 == source.readInt(),
            source.readInt(),
            source.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (is_select) 1 else 0)
        dest.writeInt(word_num_id)
        dest.writeString(word_num_title)
    }
    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookWordsNum> = object : Parcelable.Creator<BookWordsNum> {
            override fun createFromParcel(source: Parcel) = BookWordsNum(source)
            override fun newArray(size: Int) = arrayOfNulls<BookWordsNum>(size)
        }
    }
}
