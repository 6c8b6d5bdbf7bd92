/*
 * Pairs a nullable chapter id with a nullable cost and makes the pair parcelable. Each value is
 * written as a presence flag, 1 or 0, followed by the int only when it is present, so a null value
 * comes back as null rather than zero.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ChapterCost(
        @SerializedName("chapter_id") var chapterId: Int?,
        @SerializedName("cost") var cost: Int?
) : Parcelable {

    /**
     * For example, chapterId 12 with a null cost writes 1, 12, 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        chapterId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
        cost?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ChapterCost> {
        override fun createFromParcel(parcel: Parcel): ChapterCost {
            // Each flag is read before its value. Kotlin evaluates arguments left to right, which
            // keeps the reads in the same order as the writes.
            return ChapterCost(
                    if (parcel.readInt() != 0) parcel.readInt() else null,
                    if (parcel.readInt() != 0) parcel.readInt() else null)
        }

        override fun newArray(size: Int): Array<ChapterCost?> {
            return arrayOfNulls(size)
        }
    }
}
