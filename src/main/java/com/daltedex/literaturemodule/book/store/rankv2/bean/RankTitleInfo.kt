/*
 * Makes rank title info, an id plus an optional title, parcelable on Android, with the write side
 * and the CREATOR agreeing on a single int marker.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable

class RankTitleInfo : Parcelable {

    var id: Int = 0

    var title: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<RankTitleInfo?> = object : Parcelable.Creator<RankTitleInfo?> {
            override fun createFromParcel(source: Parcel): RankTitleInfo? {
                // Reading 0 returns null; any non-zero marker, including the 1 from writeToParcel,
                // creates a fresh default RankTitleInfo.
                return source.readInt().takeIf { it != 0 }?.run {
                    RankTitleInfo()
                }
            }
            override fun newArray(size: Int): Array<RankTitleInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

}
