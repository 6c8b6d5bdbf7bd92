/*
 * Carries the parameters for opening a book's detail page, either through Java serialization or as
 * a Parcelable. writeToParcel and createFromParcel must handle the fields in the same order,
 * because a Parcel is read back by position and has no field names.
 */
package com.daltedex.literaturemodule.book.detail

import android.os.Parcel
import android.os.Parcelable

import com.cloud.noveltracer.NtuModel

import kotlinx.android.parcel.Parcelize

import java.io.Serializable

/**
 * Java callers get overloads that omit defaulted parameters; bookId and ntuModel are required in
 * each.
 */
class BookDetailEntrance @JvmOverloads constructor(
        var bookId: Long,
        var bookName: String = "",
        var ntuModel: NtuModel?,
        var from: String? = "",
        var showAudioAction: Boolean = false,
        var isAutoAddShelf: Boolean = false,
        var isFromThirdParty: Boolean = false,
        var showRecId: String = "",
        var showShortComment: String = ""
) : Serializable, Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(bookId)
        dest.writeString(bookName)
        dest.writeParcelable(ntuModel, flags)
        dest.writeString(from)
        // Booleans are written as 1 or 0 and come back true only for 1.
        dest.writeInt(if (showAudioAction) 1 else 0)
        dest.writeInt(if (isAutoAddShelf) 1 else 0)
        dest.writeInt(if (isFromThirdParty) 1 else 0)
        dest.writeString(showRecId)
        dest.writeString(showShortComment)
    }

    override fun describeContents(): Int = 0

    /**
     * Prints only the id, the name and the ntu value; a null ntuModel prints as null.
     */
    override fun toString(): String {
        return "BookDetailEntrance{" +
                "bookId=" + bookId +
                ", bookName=" + bookName +
                ", ntu=" + ntuModel?.ntu +
                '}'
    }


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookDetailEntrance> = object : Parcelable.Creator<BookDetailEntrance> {
            // Reads in write order. Null strings become empty, except from, which stays null.
            override fun createFromParcel(source: Parcel): BookDetailEntrance = BookDetailEntrance(
                    source.readLong(),
                    source.readString() ?: "",
                    source.readParcelable(NtuModel::class.java.classLoader),
                    source.readString(),
                    source.readInt() == 1,
                    source.readInt() == 1,
                    source.readInt() == 1,
                    source.readString() ?: "",
                    source.readString() ?: "")

            override fun newArray(size: Int): Array<BookDetailEntrance?> = arrayOfNulls(size)
        }
    }
}
