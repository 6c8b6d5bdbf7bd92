package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import io.objectbox.annotation.Entity

@Entity
class UserBook : Book {
    constructor() : super()

    private constructor(source: Parcel) : super(source)

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserBook> = UserBookCreator()
    }

    /**
     * A presence flag of 1 comes first, then the Book fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
        super.writeToParcel(dest, flags)
    }

    class UserBookCreator : Parcelable.Creator<UserBook> {
        override fun createFromParcel(source: Parcel): UserBook? {
            // A non-zero flag yields a UserBook read back from the Book fields; 0 yields null.
            return if (source.readInt() != 0) UserBook(source) else null
        }

        override fun newArray(size: Int): Array<UserBook?> {
            return arrayOfNulls(size)
        }

    }
}
