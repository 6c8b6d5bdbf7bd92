/*
 * Carries two optional integers, sortTitle and bookFinished, through a Parcel. writeToParcel
 * writes each field as a presence flag followed by the value, and the creator reads them back in
 * exactly that order. Both sides must change together.
 */
package com.daltedex.literaturemodule.search.bean

import android.os.Parcel
import android.os.Parcelable

class CategoryEntrance() : Parcelable {

    /**
     * The no-arg constructor leaves these at 0 and -1. Only the two-arg constructor or direct
     * assignment makes them null.
     */
    var sortTitle: Int? = 0
    var bookFinished: Int? = -1

    constructor(sortTitle: Int?, bookFinished: Int?) : this() {
        this.sortTitle = sortTitle
        this.bookFinished = bookFinished
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Example: sortTitle 3 and bookFinished null write the ints 1, 3, 0.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        sortTitle?.let {
            dest?.writeInt(1)
            dest?.writeInt(it)
        } ?: let {
            dest?.writeInt(0)
        }
        bookFinished?.let {
            dest?.writeInt(1)
            dest?.writeInt(it)
        } ?: let {
            dest?.writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = CategoryEntranceCreator()
    }

    class CategoryEntranceCreator : Parcelable.Creator<CategoryEntrance> {

        /**
         * Any non-zero flag counts as present. With a null source every read yields null, so both
         * fields come back null.
         */
        override fun createFromParcel(source: Parcel?): CategoryEntrance {
            return CategoryEntrance(
                        if (source?.readInt() != 0) {
                            source?.readInt()
                        } else {
                            null
                        }, if (source?.readInt() != 0) {
                            source?.readInt()
                        } else {
                            null
                        })
        }

        override fun newArray(size: Int): Array<CategoryEntrance?> {
            return arrayOfNulls(size)
        }
    }

}
