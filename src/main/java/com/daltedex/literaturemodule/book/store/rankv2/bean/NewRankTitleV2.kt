/*
 * Lets a rank title with an integer id and a name travel in an Android Parcel, where writing and
 * reading exchange a single int marker.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable

class NewRankTitleV2 : Parcelable {

    var id: Int = 0

    var name: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<NewRankTitleV2?> = object : Parcelable.Creator<NewRankTitleV2?> {
            override fun createFromParcel(source: Parcel): NewRankTitleV2? {
                // A marker of 0 yields null, and any other value, such as the 1 written above,
                // yields a new instance with default fields.
                return source.readInt().takeIf { it != 0 }?.run {
                    NewRankTitleV2()
                }
            }

            override fun newArray(size: Int): Array<NewRankTitleV2?> {
                return arrayOfNulls(size)
            }
        }
    }
}
