/*
 * Carries one author id between screens, either through Java serialization or as a Parcelable
 * whose parcel holds only that single long, written by writeToParcel and read back by the nested
 * creator.
 */
package com.daltedex.literaturemodule.webview

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

/**
 *
 * 作者入口
 *
 */
class AuthorEntranceBean(var authorid: Long) : Serializable, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(authorid)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AuthorEntranceBean> = AuthorEntranceBeanCreator()
    }

    class AuthorEntranceBeanCreator : Parcelable.Creator<AuthorEntranceBean> {
        override fun createFromParcel(parcel: Parcel): AuthorEntranceBean {
            // Reads back the one long that writeToParcel wrote, so any field added later must be
            // written and read in the same order.
            return AuthorEntranceBean(parcel.readLong())
        }

        override fun newArray(size: Int): Array<AuthorEntranceBean?> {
            return arrayOfNulls(size)
        }
    }
}
