/*
 * Pairs a name with a list of books and parcels them as the name string, then a presence flag, a
 * size and each Book through writeParcelable. The nested Creator reads the same sequence back and
 * is exposed as the CREATOR field that Parcelable lookup needs. NewBookEntity also calls it
 * directly for the entries it wrote inline.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

class NewBookSortBean(
    var name: String? = "",
    var books: List<Book>? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        if (books != null) {
            dest.writeInt(1)
            // books is a mutable property read more than once, so it cannot be smart-cast and
            // needs the non-null assertions after the null check.
            dest.writeInt(books!!.size)
            for (book: Book in books!!) {
                dest.writeParcelable(book, flags)
            }
        } else {
            dest.writeInt(0)
        }

    }

    /*
         * 官方推荐将这个对象命名为CREATOR 否则会报错
         */
    class Creator : Parcelable.Creator<NewBookSortBean> {
        override fun newArray(size: Int): Array<NewBookSortBean?> {
            return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): NewBookSortBean {
            val name = source.readString()
            val readInt = source.readInt()
            var books: MutableList<Book>? = null
            // A zero flag leaves books null; otherwise a size and that many Books follow, so a
            // list written empty comes back as an empty list.
            if (readInt != 0) {
                books = mutableListOf()
                val size: Int = source.readInt()
                for (i: Int in 0 until size) {
                    val parcelable = source.readParcelable<Book>(NewBookSortBean::class.java.classLoader)
                    books.add(parcelable)
                }

            }
            return NewBookSortBean(name, books)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
