/*
 * Holds a book id, a chapter id, their titles and a read flag as a Parcelable, so the ongoing
 * notification and the foreground service can pass it between components. writeToParcel and
 * CREATOR must read and write the fields in the same order, or values land in the wrong
 * properties. The companion also builds a default instance from string resources.
 */
package com.daltedex.literaturemodule.push.ongoing

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R

/**
 * Novel base data for notification and foreground service.
 */
data class NovelDataForOngoing(
        val bookId: Long,
        val chapterId: Long,
        val bookTitle: String? = "",
        val chapterTitle: String? = "",
        val hasRead: Boolean = false
): Parcelable {

    /**
     * Writes in this order: bookId, chapterId, bookTitle, chapterTitle, hasRead. hasRead is
     * written as an int, 1 for true and 0 for false.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeLong(chapterId)
        parcel.writeString(bookTitle)
        parcel.writeString(chapterTitle)
        parcel.writeInt(if (hasRead) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NovelDataForOngoing> = object : Parcelable.Creator<NovelDataForOngoing> {
            // Reads in the same order as writeToParcel. readString may return null, which the
            // nullable title fields accept. Any nonzero int becomes true.
            override fun createFromParcel(parcel: Parcel): NovelDataForOngoing {
                return NovelDataForOngoing(
                        parcel.readLong(),
                        parcel.readLong(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<NovelDataForOngoing?> {
                return arrayOfNulls(size)
            }
        }
        
        /** Same as [default]. */
        fun getDefaultData(): NovelDataForOngoing = default

        /**
         * Builds a new instance on each access, with bookId 0, chapterId 1 and titles taken from
         * string resources; getDefaultData returns the same value.
         */
        val default
            get() = NovelDataForOngoing(0,
                                        1,
                                        ResUtils.getString2(R.string.joy_push_001),
                                        ResUtils.getString2(R.string.joy_push_002))
    }
}
