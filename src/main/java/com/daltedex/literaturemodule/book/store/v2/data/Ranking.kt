/*
 * Parcelable ranking list with books, kind, title, ntu and labels. Both lists use a presence flag
 * followed by a count. Books are written with writeParcelable, which also records the class, while
 * labels go through BookLabel's own writeToParcel. The reader therefore uses readParcelable for
 * books and BookLabel.CREATOR directly for labels.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book

data class Ranking(
    val books: List<Book>?,
    val kind: String?,
    val title: String?,
    val ntu: String? = "",
    var labels: List<BookLabel>? = null
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (books != null) {
            parcel.writeInt(1)
            parcel.writeInt(books.size)
            for (i in books) {
                parcel.writeParcelable(i, flags)
            }
        } else
            parcel.writeInt(0)
        parcel.writeString(kind)
        parcel.writeString(title)
        parcel.writeString(ntu)
        if (labels != null) {
            parcel.writeInt(1)
            parcel.writeInt(labels!!.size)
            for (i in labels!!) {
                // Labels are written with flags 0 and no class header, so each one must be read
                // back by BookLabel.CREATOR.createFromParcel, as the reader does.
                i.writeToParcel(parcel, 0)
            }
        } else
            parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Ranking> {
        override fun createFromParcel(parcel: Parcel): Ranking {
            return Ranking(
                if (parcel.readInt() != 0) {
                    ArrayList<Book>().apply {
                        for (i in 0 until parcel.readInt()) {
                            parcel.readParcelable<Book>(Ranking::class.java.classLoader)?.apply { add(this) }
                        }
                    }
                } else
                    null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    ArrayList<BookLabel>().apply {
                        for (i in 0 until parcel.readInt()) {
                            add(BookLabel.CREATOR.createFromParcel(parcel) as BookLabel)
                        }
                    }
                } else
                    null
            )
        }

        override fun newArray(size: Int): Array<Ranking?> {
            return arrayOfNulls(size)
        }
    }
}
