/*
 * Mutable holder for a gender code, rank name, jump parameter and label. Its parcel form is only
 * the marker int 1, and reading returns a new instance with default fields when that int is
 * nonzero, else null.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable

class BottomBean() : Parcelable {

    var gender = 0
    var rankName: String? = null
    var jumpParameter: JumpParameter? = null
    var label: NewRankLabelsV2? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BottomBean> {
            override fun createFromParcel(parcel: Parcel): BottomBean? {
                return if (parcel.readInt() != 0) BottomBean() else null
            }

            override fun newArray(size: Int): Array<BottomBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
