/*
 * Parcels a list of books together with an optional author. writeToParcel writes a presence flag
 * for the list, then its size and each book as a parcelable, then a presence flag for the author
 * followed by the author's own fields; AuthorBooksCreator reads the same values in the same order,
 * so a change to one side must be mirrored on the other. Author also writes a leading flag of its
 * own, which AuthorCreator consumes, so a present author takes two flag ints in the parcel.
 */
package com.daltedex.literaturemodule.data.net.module.book

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

class AuthorBooksResult(var books: List<Book>? = null, var author: Author? = null) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A list is written as flag 1 then its size, a null list as flag 0 alone; for example two
        // books give 1, 2, book, book.
        if (books != null) {
            dest.writeInt(1)
            dest.writeInt(books!!.size)
            books!!.forEach {
                dest.writeParcelable(it, flags)
            }
        } else
            dest.writeInt(0)
        if (author != null) {
            dest.writeInt(1)
            author!!.writeToParcel(dest, 0)
        } else
            dest.writeInt(0)
    }

    class AuthorBooksCreator : Parcelable.Creator<AuthorBooksResult> {
        override fun createFromParcel(source: Parcel): AuthorBooksResult {
            val books: ArrayList<Book>?
            if (source.readInt() != 0) {
                // Counts down from the written size; size 0 yields an empty list, which stays
                // distinct from the null list flagged by 0.
                var size = source.readInt()
                books = ArrayList(size)
                while (size != 0) {
                    // The class loader of AuthorBooksResult is used to resolve the Book class when
                    // unparceling each element.
                    books.add(source.readParcelable(AuthorBooksResult::class.java.classLoader))
                    size--
                }
            } else {
                books = null
            }
            // The outer flag is consumed here; Author.CREATOR then reads the inner flag that
            // Author.writeToParcel wrote.
            val author = if (source.readInt() != 0) Author.CREATOR.createFromParcel(source) else null
            return AuthorBooksResult(books, author)
        }

        override fun newArray(size: Int): Array<AuthorBooksResult?> = arrayOfNulls(size)
    }

    class Author() : Parcelable {
        var name: String? = null
        var book_type_id: Int = 0
        var book_type_name: String? = null
        var book_type_class_id: Int = 0
        var total_words: Long = 0

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // AuthorCreator checks this int. Since it is always 1, the creator reads the fields
            // that follow.
            dest.writeInt(1)
            dest.writeString(name)
            dest.writeInt(book_type_id)
            dest.writeString(book_type_name)
            dest.writeInt(book_type_class_id)
            dest.writeLong(total_words)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Author> = AuthorCreator()
        }

        class AuthorCreator : Parcelable.Creator<Author> {
            override fun createFromParcel(source: Parcel): Author? {
                if (source.readInt() == 0) {
                    return null
                }
                val author = Author()
                // Fields are read in the exact order writeToParcel wrote them: string, int,
                // string, int, long.
                author.name = source.readString()
                author.book_type_id = source.readInt()
                author.book_type_name = source.readString()
                author.book_type_class_id = source.readInt()
                author.total_words = source.readLong()
                return author
            }

            override fun newArray(size: Int): Array<Author?> = arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AuthorBooksResult> = AuthorBooksCreator()
    }
}
