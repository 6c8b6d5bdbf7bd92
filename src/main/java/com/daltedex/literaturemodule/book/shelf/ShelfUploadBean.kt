/*
 * Carries a book id together with its tracking source and action across parcels. writeToParcel
 * writes the id, source and action in that order, and the private constructor must read them back
 * in the same order.
 */
package com.daltedex.literaturemodule.book.shelf

import android.os.Parcel
import android.os.Parcelable

data class ShelfUploadBean(
    val book_id: Long,
    var ntu_src: String? = null,
    var ntu_action: String = "0"
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(book_id)
        dest.writeString(ntu_src)
        dest.writeString(ntu_action)
    }

    companion object CREATOR : Parcelable.Creator<ShelfUploadBean> {
        override fun createFromParcel(parcel: Parcel): ShelfUploadBean {
            return ShelfUploadBean(parcel)
        }

        override fun newArray(size: Int): Array<ShelfUploadBean?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * A null action read from the parcel falls back to "0", the same as the default.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString(),
        parcel.readString() ?: "0"
    )
}
