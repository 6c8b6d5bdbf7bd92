/*
 * Parcelable holding an int and a flag; the flag is written as 1 or 0, and any nonzero int reads
 * back as true.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable

class H5ToBookStoreBean(val shop_task: Int = -1, val fromTab: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(shop_task)
        writeInt(if (fromTab) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<H5ToBookStoreBean> {
        /**
         * Reads in write order: shop_task first, then the flag.
         */
        override fun createFromParcel(source: Parcel): H5ToBookStoreBean = H5ToBookStoreBean(source.readInt(),
                source.readInt() != 0)

        override fun newArray(size: Int): Array<H5ToBookStoreBean?> = arrayOfNulls(size)
    }
}
