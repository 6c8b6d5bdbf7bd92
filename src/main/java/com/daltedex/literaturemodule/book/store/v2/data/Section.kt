/*
 * Parcelable section of a book store page with its books, id, ntu, title and type. The books list
 * is encoded as a presence flag, a count, and each book written via writeParcelable.
 * createFromParcel reads that same sequence first and then the remaining fields in write order.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

data class Section(
    val books: List<Book>?,
    val id: Int,
    val ntu: Int,
    val title: String?,
    val type: Int
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The 1 or 0 flag keeps a null list distinct from an empty one after unparceling.
        if (books != null) {
            parcel.writeInt(1)
            parcel.writeInt(books.size)
            for (i in books) {
                parcel.writeParcelable(i, flags)
            }
        } else
            parcel.writeInt(0)
        parcel.writeInt(id)
        parcel.writeInt(ntu)
        parcel.writeString(title)
        parcel.writeInt(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Section> {
        override fun createFromParcel(parcel: Parcel): Section {
            return Section(
                if (parcel.readInt() != 0) {
                    ArrayList<Book>().apply {
                        for (i in 0 until parcel.readInt()) parcel.readParcelable<Book>(Section::class.java.classLoader)?.apply { add(this) }
                    }
                } else
                    null,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Section?> {
            return arrayOfNulls(size)
        }
    }
}
