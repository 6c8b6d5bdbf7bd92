package com.daltedex.literaturemodule.shorts.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShortsPlayEntrance(
        val shortsId: Long = 0,
        var episodeId: Int = -1,
        val autoFavorite: Boolean = false,
        val fromModel: String = "other"
): Parcelable {
    /**
     * True only when fromModel is exactly "trailer"; the default "other" gives false.
     */
    fun isTrailer(): Boolean {
        return fromModel == "trailer"
    }
}
