/*
 * Wraps an optional Section for parceling and marks whether it is present with a leading int flag.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

data class StoreBookListResult(val sections: Section?): Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes flag 1 and then the Section's own fields, or only 0. createFromParcel reads this
        // flag first and calls Section.CREATOR only when it is non-zero, so both sides must agree.
        if (sections != null) {
            dest.writeInt(1)
            sections.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = StoreBookListResultCreator()
    }

    class StoreBookListResultCreator : Parcelable.Creator<StoreBookListResult> {
        override fun newArray(size: Int) = arrayOfNulls<StoreBookListResult?>(size)

        override fun createFromParcel(source: Parcel) = StoreBookListResult(
                if (source.readInt() != 0) Section.CREATOR.createFromParcel(source) else null)
    }
}
