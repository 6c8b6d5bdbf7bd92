/*
 * Card holding a type and a book, with Gson field names taken from the annotations. Only a marker
 * int goes into the parcel, so a card read back is a new instance with type 1 and no book.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class MaybeLikeCard() : Parcelable{
    @SerializedName("type")
    var type = 1
    @SerializedName("book")
    var book: Book? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<MaybeLikeCard?> {
        override fun createFromParcel(parcel: Parcel): MaybeLikeCard? {
            // A zero marker yields null instead of a card.
            return if (parcel.readInt() != 0)
                MaybeLikeCard()
            else
                null
        }

        override fun newArray(size: Int): Array<MaybeLikeCard?> {
            return arrayOfNulls(size)
        }
    }
}
