/*
 * Holds one section of new-book content, filled from JSON through the data and top_data keys, and
 * carries it between Android components as a Parcel. writeToParcel writes the fields in a fixed
 * order, and CREATOR.createFromParcel reads them back in that same order, so the two must change
 * together. Nullable lists and the map each start with a presence int. Nested NewBookSortBean and
 * NewBookTopBean entries are written and read by those classes' own writeToParcel and CREATOR.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class NewBookEntity(
        var ntu: String? = "",
        var title: String? = null,
        var gender: Int = 0,
        var book: Book? = null,
        var books: List<Book>? = null,
        @SerializedName("data")
        var sortData: MutableList<NewBookSortBean>? = null,
        @SerializedName("top_data")
        var topData: MutableList<NewBookTopBean>? = null,
        var sortMap: Map<String, List<Book>>? = null
) : BaseEntity(), Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(ntu)
            writeString(title)
            writeInt(gender)
            // writeParcelable stores the Book's class name before its data, which is why each read
            // passes a class loader; a null book is written as a null name and read back as null.
            writeParcelable(book, flags)
            // each list is written as a presence flag, then its size and elements
            val bookList = books
            // Example: two books write 1, 2 and then two parcelables; an empty list writes 1, 0;
            // null writes a single 0, which the reader turns back into null rather than an empty
            // list.
            if (bookList != null) {
                writeInt(1)
                writeInt(bookList.size)
                for (item in bookList) {
                    writeParcelable(item, flags)
                }
            } else {
                writeInt(0)
            }
            val sortList = sortData
            if (sortList != null) {
                writeInt(1)
                writeInt(sortList.size)
                for (bean in sortList) {
                    // Beans are written inline with no class name, so the reader must call
                    // NewBookSortBean.CREATOR directly instead of readParcelable; flags go in as 0
                    // here.
                    bean.writeToParcel(dest, 0)
                }
            } else {
                writeInt(0)
            }
            val topList = topData
            if (topList != null) {
                writeInt(1)
                writeInt(topList.size)
                for (bean in topList) {
                    bean.writeToParcel(dest, 0)
                }
            } else {
                writeInt(0)
            }
            val map = sortMap
            if (map != null) {
                writeInt(1)
                writeInt(map.size)
                // Each entry is written as its key, its list size, then that many books, and the
                // reader rebuilds the entries in this iteration order.
                for ((key, value) in map) {
                    writeString(key)
                    writeInt(value.size)
                    for (item in value) {
                        writeParcelable(item, flags)
                    }
                }
            } else {
                writeInt(0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewBookEntity> = object :
            Parcelable.Creator<NewBookEntity> {
            override fun createFromParcel(source: Parcel): NewBookEntity = with(source) {
                // Constructor arguments are evaluated left to right, so the reads run in the order
                // writeToParcel wrote the fields; reordering the parameters would misalign every
                // later read.
                return NewBookEntity(
                    readString(),
                    readString(),
                    readInt(),
                    readParcelable(NewBookEntity::class.java.classLoader),
                    if (readInt() != 0) mutableListOf<Book>().apply {
                        repeat(readInt()) {
                            add(readParcelable(NewBookEntity::class.java.classLoader))
                        }
                    } else null,
                    if (readInt() != 0) mutableListOf<NewBookSortBean>().apply {
                        repeat(readInt()) {
                            add(NewBookSortBean.CREATOR.createFromParcel(this@with))
                        }
                    } else null,
                    if (readInt() != 0) mutableListOf<NewBookTopBean>().apply {
                        repeat(readInt()) {
                            add(NewBookTopBean.CREATOR.createFromParcel(this@with))
                        }
                    } else null,
                    if (readInt() != 0) mutableMapOf<String, List<Book>>().apply {
                        // mutableMapOf keeps insertion order, so the rebuilt map iterates in the
                        // order its entries were written, and each value comes back as a mutable
                        // list.
                        repeat(readInt()) {
                            this[readString()] = mutableListOf<Book>().apply {
                                repeat(readInt()) {
                                    add(readParcelable(NewBookEntity::class.java.classLoader))
                                }
                            }
                        }
                    } else null)
            }

            override fun newArray(size: Int): Array<NewBookEntity?> =
                    arrayOfNulls(size)
        }
    }
}
