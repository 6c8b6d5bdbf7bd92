package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import io.objectbox.annotation.Entity

@Entity
class UserBook() : Book() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserBook> = UserBookCreator()
    }

    /**
     * Only a presence flag of 1 is written; no Book fields go into the parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    class UserBookCreator : Parcelable.Creator<UserBook> {
        override fun createFromParcel(source: Parcel): UserBook? {
            // A non-zero flag yields a new empty UserBook; 0 yields null.
            return if (source.readInt() != 0) UserBook() else null
        }

        override fun newArray(size: Int): Array<UserBook?> {
            return arrayOfNulls(size)
        }

    }
}
