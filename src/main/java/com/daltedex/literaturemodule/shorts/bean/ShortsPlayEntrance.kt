/*
 * Parcelable launch parameters for shorts playback, written in a fixed order: shortsId as a long,
 * episodeId as an int, autoFavorite as the int 1 or 0, then fromModel as a string.
 */
package com.daltedex.literaturemodule.shorts.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

data class ShortsPlayEntrance(
        val shortsId: Long = 0,
        var episodeId: Int = -1,
        val autoFavorite: Boolean = false,
        val fromModel: String = "other"
): Parcelable {
    /**
     * Only the exact, case-sensitive value "trailer" returns true, so the default "other" gives
     * false.
     */
    fun isTrailer(): Boolean {
        return fromModel == "trailer"
    }

    // Written by hand: the build runs no parcelize plugin.
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(shortsId)
        dest.writeInt(episodeId)
        dest.writeInt(if (autoFavorite) 1 else 0)
        dest.writeString(fromModel)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShortsPlayEntrance> = object : Parcelable.Creator<ShortsPlayEntrance> {
            override fun createFromParcel(source: Parcel): ShortsPlayEntrance = ShortsPlayEntrance(
                source.readLong(), source.readInt(), source.readInt() != 0, source.readString() ?: "other"
            )

            override fun newArray(size: Int): Array<ShortsPlayEntrance?> = arrayOfNulls(size)
        }
    }
}
