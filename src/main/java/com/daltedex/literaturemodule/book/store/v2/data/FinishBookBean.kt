/*
 * Parcelable model for a book entry with its id, title, finished flag, cover, description,
 * classification, tags, popularity and rating. writeToParcel writes the fields in declaration
 * order. CREATOR.createFromParcel passes the reads straight into the primary constructor in that
 * same order, so the two must change together. The tag list is encoded as a presence flag, then a
 * count, then each tag written with writeParcelable.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.global.NtuModelBean

class FinishBookBean(
    var bookId: Long = 0,
    var bookTitle: String? = null,
    var bookIsFinished: Int = 0,
    var bookCoverImage: String? = null,
    var crs: Int = 0,
    var isExclusive: Int = 0,
    var bookDesc: String? = null,
    var bookBClassificationName: String? = null,
    var bookTags: List<BookTag>? = null,
    var popularity: Int = 0,
    var rating: String? = ""
) : NtuModelBean(), Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeString(bookTitle)
        parcel.writeInt(bookIsFinished)
        parcel.writeString(bookCoverImage)
        parcel.writeInt(crs)
        parcel.writeInt(isExclusive)
        parcel.writeString(bookDesc)
        parcel.writeString(bookBClassificationName)
        // The leading 1 or 0 lets the reader tell a null list from an empty one; for two tags the
        // stream holds 1, 2, tag, tag.
        if (bookTags != null) {
            parcel.writeInt(1)
            parcel.writeInt(bookTags?.size ?: 0)
            for (i in bookTags!!) {
                parcel.writeParcelable(i, flags)
            }
        } else
            parcel.writeInt(0)
        parcel.writeInt(popularity)
        parcel.writeString(rating)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FinishBookBean> {
        override fun createFromParcel(parcel: Parcel): FinishBookBean {
            return FinishBookBean(
                parcel.readLong(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) {
                    ArrayList<BookTag>().apply {
                        for (i in 0 until parcel.readInt()) parcel.readParcelable<BookTag>(FinishBookBean::class.java.classLoader)?.apply { add(this) }
                    }
                } else
                    null,
                parcel.readInt(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<FinishBookBean?> {
            return arrayOfNulls(size)
        }
    }
}
