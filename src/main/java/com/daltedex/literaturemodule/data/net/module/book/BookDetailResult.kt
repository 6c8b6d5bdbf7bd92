/*
 * Wraps the single Book found under the detailedBookInfo JSON key and makes it Parcelable by hand.
 * The book is written and read back as one nested parcelable, so the two sides stay in step.
 */
package com.daltedex.literaturemodule.data.net.module.book

import android.os.Parcel
import android.os.Parcelable

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class BookDetailResult(
    @SerializedName("detailedBookInfo")
    var bookDetail: Book? = null
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable( bookDetail, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = BookDetailResultCreator()
    }
    class BookDetailResultCreator : Parcelable.Creator<BookDetailResult> {
        override fun createFromParcel(parcel: Parcel): BookDetailResult {
            // Reads with this class's loader to match the single writeParcelable call; a null book
            // written out comes back as null.
            return BookDetailResult(parcel.readParcelable<Book>(BookDetailResult::class.java.classLoader))
        }

        override fun newArray(size: Int): Array<BookDetailResult?> {
            return arrayOfNulls(size)
        }
    }
}
