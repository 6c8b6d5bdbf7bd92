/*
 * Carries reading-tracking data for one book. bookId and byteCount travel through Parcelable,
 * while Java serialization, via Serializable, also keeps uploadByte and the per-key chapterByte
 * map.
 */
package com.daltedex.literaturemodule.book.read.readerpage.bean

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

/**
 * 书籍埋点，包含bookId,byteCount
 */
class BookBuryPoint() : Parcelable, Serializable {
    var uploadByte = 0L
    var chapterByte = HashMap<Long, Long>()
    var bookId = 0L
    var byteCount = 0L


    /**
     * Reads the two longs in the same order writeToParcel writes them. After unparceling,
     * uploadByte stays 0 and chapterByte stays an empty map.
     */
    constructor(parcel: Parcel) : this() {
        bookId = parcel.readLong()
        byteCount = parcel.readLong()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeLong(byteCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BookBuryPoint> {
        override fun createFromParcel(parcel: Parcel): BookBuryPoint {
            return BookBuryPoint(parcel)
        }

        override fun newArray(size: Int): Array<BookBuryPoint?> {
            return arrayOfNulls(size)
        }
    }

}
