/*
 * Holds a top-section id, a title and its books, parcelled as two strings, then a presence flag, a
 * size and each Book. Creator reads them back in that exact order and supplies the CREATOR field.
 * NewBookEntity calls it directly for the entries it wrote inline with writeToParcel.
 */
package com.daltedex.literaturemodule.book.store.newbook.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

class NewBookTopBean(var ntu: String? = "",
                     var title: String? = null,
                     var books: List<Book>? = null) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ntu)
        dest.writeString(title)
        if (books != null) {
            dest.writeInt(1)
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
    class Creator : Parcelable.Creator<NewBookTopBean> {
        override fun newArray(size: Int): Array<NewBookTopBean?> {
            return arrayOfNulls(size)
        }

        /**
         * Reads ntu, then title, then the flag; swapping the two string reads would silently
         * exchange the fields, because both are plain strings.
         */
        override fun createFromParcel(source: Parcel): NewBookTopBean {
            val ntu = source!!.readString()
            val title = source!!.readString()
            val readInt = source!!.readInt()
            var books: MutableList<Book>? = null
            // Example: a written list of three books arrives as 1, 3 and three parcelables and is
            // rebuilt with three entries; a null list arrives as 0 and stays null.
            if (readInt != 0) {
                books = mutableListOf()
                val size: Int = source!!.readInt()
                for (i: Int in 0 until size) {
                    val parcelable = source!!.readParcelable<Book>(NewBookTopBean::class.java.classLoader)
                    books.add(parcelable)
                }
            }
            return NewBookTopBean(ntu, title, books)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
