/*
 * Wraps the book list returned for a hot label in the bookstore and lets it cross component
 * boundaries as a Parcelable, using the same null flag, size and items layout as BookCityEntity.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class BookStoreHotLabelBooksResult(
        @SerializedName("books")
        val books: List<Book>?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes 0 for a null list; otherwise it writes 1, the size and each Book with its class
        // name, so an empty list round-trips as empty, not null.
        if (books == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(books.size)
            for (t in books) {
                parcel.writeParcelable(t, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BookStoreHotLabelBooksResult> = BookStoreHotLabelBooksResultCreator()
    }

    class BookStoreHotLabelBooksResultCreator : Parcelable.Creator<BookStoreHotLabelBooksResult> {
        override fun createFromParcel(parcel: Parcel): BookStoreHotLabelBooksResult {
            val books = if (parcel.readInt() != 0) ArrayList<Book>().let {
                var elem = parcel.readInt()
                // Each Book is resolved through this class's class loader, matching the
                // writeParcelable calls above.
                while (elem-- != 0) it.add(parcel.readParcelable(BookStoreHotLabelBooksResult::class.java.classLoader))
                it
            } else null
            return BookStoreHotLabelBooksResult(books)
        }

        override fun newArray(size: Int): Array<BookStoreHotLabelBooksResult?> {
            return arrayOfNulls(size)
        }

    }
}
