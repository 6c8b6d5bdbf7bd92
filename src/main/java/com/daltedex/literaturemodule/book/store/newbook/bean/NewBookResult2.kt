/*
 * Has the same shape as NewBookResult, plus a lastPage flag and NewBookEntity2 sections. Its
 * parcel form is only a marker int of 1, so nid, lastPage and sections come back as their
 * defaults: null, false and null.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable

class NewBookResult2 : Parcelable {
    var nid: String? = null
    var lastPage: Boolean = false
    var sections: MutableList<NewBookEntity2>? = null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewBookResult2> = object :
                Parcelable.Creator<NewBookResult2> {
            override fun createFromParcel(source: Parcel): NewBookResult2? = with(source) {
                // A nonzero marker gives a new default instance and a zero marker gives null.
                return if (readInt() != 0) NewBookResult2() else null
            }

            override fun newArray(size: Int): Array<NewBookResult2?> = arrayOfNulls(size)
        }
    }
}
