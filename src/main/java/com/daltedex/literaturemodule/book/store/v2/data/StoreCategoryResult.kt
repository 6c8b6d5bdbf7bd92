/*
 * Parcels one page of category results: a tag, an optional book list, an optional filter, four
 * paging ints, an optional tag list and nid. writeToParcel and createFromParcel must visit the
 * fields in the same order. On the read side that order comes from the constructor arguments,
 * which Kotlin evaluates left to right.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.book.category.CategoryBook
import java.util.ArrayList

data class StoreCategoryResult(
        var tag: BookTag?,
        var books: List<CategoryBook>?,
        var filter: StoreCategoryFilter?,
        var page: Int,
        var page_size: Int,
        var total_num: Int,
        var total_page: Int,
        var tags: List<BookTag>?
        , var nid: String?
) : Parcelable {

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // tag has no presence flag of its own; writeParcelable and readParcelable handle a null
        // value themselves.
        dest.writeParcelable(tag, flags)
        if (books != null) {
            dest.writeInt(1)
            dest.writeInt(books?.size!!)
            // Each book is written through its own writeToParcel with no class name, so reading
            // must call CategoryBook.CREATOR directly rather than readParcelable.
            books?.forEach {
                it.writeToParcel(dest, 0)
            }
        } else {
            dest.writeInt(0)
        }
        if (filter != null) {
            dest.writeInt(1)
            // The filter is nested the same way, behind a 1/0 presence flag.
            filter?.writeToParcel(dest, 0)
        } else {
            dest.writeInt(0)
        }
        // The four paging ints are always written and are read back by position only.
        dest.writeInt(page)
        dest.writeInt(page_size)
        dest.writeInt(total_num)
        dest.writeInt(total_page)
        if (tags != null) {
            dest.writeInt(1)
            dest.writeInt(tags?.size!!)
            tags?.forEach {
                dest.writeParcelable(it, flags)
            }
        } else {
            dest.writeInt(0)
        }
        dest.writeString(nid)
    }

    companion object {

        @JvmField
        val CREATOR = StoreCategoryResultCreator()

    }

    class StoreCategoryResultCreator : Parcelable.Creator<StoreCategoryResult> {

        override fun newArray(size: Int) = arrayOfNulls<StoreCategoryResult?>(size)

        /**
         * The arguments below are evaluated left to right, so their order is exactly the order in
         * which the parcel is consumed.
         */
        override fun createFromParcel(source: Parcel) = StoreCategoryResult(
                source.readParcelable<BookTag>(StoreCategoryResult::class.java.classLoader),
                if (source.readInt() != 0) {
                    var books: ArrayList<CategoryBook>? = null
                    var length = source.readInt()
                    books = ArrayList(length)
                    while (length != 0) {
                        books.add(CategoryBook.CREATOR.createFromParcel(source))
                        length --
                    }
                    books
                } else null
                , if (source.readInt() != 0) StoreCategoryFilter.CREATOR.createFromParcel(source) else null
                , source.readInt(), source.readInt(), source.readInt(), source.readInt()
                , if (source.readInt() != 0) {
                    // Mirrors the writer's tags block: a flag, then a count, then one
                    // readParcelable per element, with a count of 0 giving an empty list.
                    var tag: ArrayList<BookTag>? = null
                    var length = source.readInt()
                    tag = ArrayList(length)
                    while (length != 0) {
                        tag.add(source.readParcelable<BookTag>(StoreCategoryResult::class.java.classLoader))
                        length --
                    }
                    tag
                } else null
                , source.readString()
        )
    }
}
