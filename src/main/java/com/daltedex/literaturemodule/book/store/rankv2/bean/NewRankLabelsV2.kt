/*
 * Mutable label with an int id, a name that starts empty rather than null, and an int type.
 * Parcelling writes only the marker int 1, and createFromParcel returns a default instance for any
 * nonzero int.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable

class NewRankLabelsV2() : Parcelable {

    var id = 0
    var name: String = ""
    var type = 0

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewRankLabelsV2> {
            override fun createFromParcel(parcel: Parcel): NewRankLabelsV2? {
                return if (parcel.readInt() != 0) NewRankLabelsV2() else null
            }

            override fun newArray(size: Int): Array<NewRankLabelsV2?> {
                return arrayOfNulls(size)
            }
        }
    }
}
