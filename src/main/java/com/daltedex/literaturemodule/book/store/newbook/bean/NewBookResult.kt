/*
 * Groups NewBookEntity sections under an id, but its parcel form holds only a marker int of 1. nid
 * and sections are not written, so a recreated instance has both null.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable

class NewBookResult : Parcelable {
    var nid: String? = null
    var sections: MutableList<NewBookEntity>? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewBookResult> = object :
                Parcelable.Creator<NewBookResult> {
            override fun createFromParcel(source: Parcel): NewBookResult? = with(source) {
                // A zero marker gives null; since writeToParcel always writes 1, a parcel it
                // produced always yields a fresh default instance.
                return if (readInt() != 0) NewBookResult() else null
            }

            override fun newArray(size: Int): Array<NewBookResult?> = arrayOfNulls(size)
        }
    }
}
