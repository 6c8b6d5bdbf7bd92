/*
 * Holds the virtual serial settings, filled from JSON through the Gson field names and passed
 * between Android components as a Parcelable. writeToParcel and ParcelCreator.createFromParcel
 * must keep the same order: book id, unlock count, chapter list length then its entries, lock
 * time, speed time. Any change to one side must be mirrored on the other, or every later field is
 * read from the wrong place.
 */
package com.daltedex.literaturemodule.book.serial

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class VirtualSerialConfig(

    @SerializedName("landing_bid")
    val bookId: Long = 0L,

    @SerializedName("unlock_chapter_num")
    val unlockChapters: Int = 6,

    @SerializedName("lock_chapters")
    val serialChapters: List<Int> = emptyList(),

    @SerializedName("lock_time")
    val lockTime: Int = 3000,

    @SerializedName("reading_lock_time")
    val speedTime: Int = 900,

) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VirtualSerialConfig> = ParcelCreator()
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeInt(unlockChapters)
        // The length prefix tells createFromParcel how many chapter ints to read; an empty list
        // writes 0 and the read loop runs zero times.
        parcel.writeInt(serialChapters.size)
        for (i in serialChapters) {
            parcel.writeInt(i)
        }
        parcel.writeInt(lockTime)
        parcel.writeInt(speedTime)
    }

    class ParcelCreator : Parcelable.Creator<VirtualSerialConfig> {

        override fun createFromParcel(parcel: Parcel): VirtualSerialConfig {
            val bookId = parcel.readLong()
            val unlockChapters = parcel.readInt()
            val cCount = parcel.readInt()
            val cList = mutableListOf<Int>()
            for (i in 0 until cCount) {
                cList.add(parcel.readInt())
            }
            val serialChapters = cList
            val lockTime = parcel.readInt()
            val speedTime = parcel.readInt()
            return VirtualSerialConfig(bookId, unlockChapters, serialChapters, lockTime, speedTime)
        }

        override fun newArray(size: Int): Array<VirtualSerialConfig?> {
            return arrayOfNulls(size)
        }

    }

}
