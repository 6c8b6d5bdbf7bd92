/*
 * Carries a widget's book, chapter, read-state and optional string fields across an Android
 * Parcel. writeToParcel and CREATOR.createFromParcel must handle fields in the same order and with
 * the same types, or values land in the wrong properties.
 */
package com.daltedex.literaturemodule.widget

import android.os.Parcel
import android.os.Parcelable

data class NovelDataForWidget(
        val bookId: Long,
        val bookChapter: Long,
        val hasRead: Boolean,
        var ntu: String? = "",
        var sid: String? = "",
        var isCrs: Int = 0,
        var nid: String? = "",
        var show: Boolean = true,
        var title: String? = "") : Parcelable {

    /**
     * Booleans are written as 1 or 0, and each string may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeLong(bookChapter)
        parcel.writeInt(if (hasRead) 1 else 0)
        parcel.writeString(ntu)
        parcel.writeString(sid)
        parcel.writeInt(isCrs)
        parcel.writeString(nid)
        parcel.writeInt(if (show) 1 else 0)
        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NovelDataForWidget> {
        override fun createFromParcel(parcel: Parcel): NovelDataForWidget {
            // Reads the fields in the same order writeToParcel wrote them. Any nonzero int becomes
            // true, so hasRead and show round-trip.
            return NovelDataForWidget(
                    parcel.readLong(),
                    parcel.readLong(),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readString())
        }

        /**
         * The array holds only nulls until the caller fills it.
         */
        override fun newArray(size: Int): Array<NovelDataForWidget?> {
            return arrayOfNulls(size)
        }
    }
}
