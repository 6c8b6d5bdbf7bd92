/*
 * Carries a titled section of books and an optional list of nested ranks of the same type,
 * parcelled with the same flag, size and elements framing as the other beans. Ranks nest
 * recursively: each rank is written inline by its own writeToParcel and read back through this
 * class's CREATOR, so the depth that is written is the depth that is restored.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book

data class NewBookEntity2(var ntu: String? = "",
                          var title: String? = null,
                          var subtitle: String? = null,
                          var books: MutableList<Book>? = null,
                          var ranks: MutableList<NewBookEntity2>? = null) : BaseEntity(),
        Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(ntu)
            writeString(title)
            writeString(subtitle)
            // each list is written as a presence flag, then its size and elements
            val bookList = books
            // A null list writes a single 0 and comes back as null; an empty one writes 1, 0 and
            // comes back empty.
            if (bookList != null) {
                writeInt(1)
                writeInt(bookList.size)
                for (item in bookList) {
                    writeParcelable(item, flags)
                }
            } else {
                writeInt(0)
            }
            val rankList = ranks
            if (rankList != null) {
                writeInt(1)
                writeInt(rankList.size)
                for (entity in rankList) {
                    // No class name is written here, so the reader calls CREATOR.createFromParcel
                    // instead of readParcelable; the recursion stops only where a rank's own ranks
                    // are null or empty.
                    entity.writeToParcel(dest, 0)
                }
            } else {
                writeInt(0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewBookEntity2> = object :
                Parcelable.Creator<NewBookEntity2> {
            override fun createFromParcel(source: Parcel): NewBookEntity2 = with(source) {
                // Arguments read left to right in write order: ntu, title, subtitle, books, then
                // ranks.
                return NewBookEntity2(
                        readString(),
                        readString(),
                        readString(),
                        if (readInt() != 0) mutableListOf<Book>().apply {
                            repeat(readInt()) {
                                add(readParcelable(NewBookEntity2::class.java.classLoader))
                            }
                        } else null,
                        if (readInt() != 0) mutableListOf<NewBookEntity2>().apply {
                            repeat(readInt()) {
                                add(NewBookEntity2.CREATOR.createFromParcel(this@with))
                            }
                        } else null)
            }

            override fun newArray(size: Int): Array<NewBookEntity2?> =
                    arrayOfNulls(size)
        }
    }
}
