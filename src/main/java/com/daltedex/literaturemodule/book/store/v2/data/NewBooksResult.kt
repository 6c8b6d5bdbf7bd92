/*
 * Holds one page of new books: an nid, a last-page flag and a book list, read from JSON under the
 * given Gson names. It is also parcelable, so it can be passed between Android components.
 * writeToParcel and CREATOR read and write the fields in the same order, and that order must stay
 * matched.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class NewBooksResult(@SerializedName("nid") val nid: String, @SerializedName("lastPage") val isLastPage: Boolean,
                          @SerializedName("books") val books: List<Book>) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nid)
        // Parcel has no boolean write here, so the flag becomes 1 or 0 and is read back as != 0.
        parcel.writeInt(if (isLastPage) 1 else 0)
        // The count goes before the books so the reader knows how many to read; two books give
        // nid, flag, 2, book, book.
        parcel.writeInt(books.size)
        books.forEach { book ->
            parcel.writeParcelable(book, flags)
        }
    }

    override fun describeContents() = 0

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<NewBooksResult> {
            override fun createFromParcel(source: Parcel): NewBooksResult {
                // The reads mirror writeToParcel exactly; changing the order on either side
                // misreads every later value.
                val nid = source.readString()
                val isLastPage = source.readInt() != 0
                val size = source.readInt()
                val books = ArrayList<Book>(size)
                for (i in 0 until size) {
                    // This class's loader is used to find Book's creator when unparcelling each
                    // entry.
                    val book = source.readParcelable<Book>(NewBooksResult::class.java.classLoader)
                    books.add(book)
                }
                return NewBooksResult(nid, isLastPage, books)
            }

            override fun newArray(size: Int) = arrayOfNulls<NewBooksResult>(size)
        }
    }
}
