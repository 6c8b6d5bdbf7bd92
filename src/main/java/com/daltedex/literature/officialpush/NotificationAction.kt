/*
 * Parcelable value holding the book id, book list id, book name and URL carried by a notification
 * action, each defaulting to an empty string. The Parcel constructor reads the strings in the same
 * order writeToParcel writes them, and CREATOR exposes that constructor to Android's parcel
 * machinery.
 */
package com.daltedex.literature.officialpush

import android.os.Parcel
import android.os.Parcelable

data class NotificationAction(val bookId: String = "", val bookListId: String = "", val bookName: String = "", val url: String = "") :
        Parcelable {
    override fun toString(): String {
        return "{" +
                "\nurl= $url" +
                "\nbookId= $bookId" +
                "\nbookListId= $bookListId" +
                "\nbookName= $bookName" +
                "\n}"
    }

    /**
     * Reads four strings in write order; the !! makes a parcel holding a null string throw instead
     * of yielding a null field.
     */
    constructor(source: Parcel) : this(
            source.readString()!!,
            source.readString()!!,
            source.readString()!!,
            source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(bookId)
            writeString(bookListId)
            writeString(bookName)
            writeString(url)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationAction> = object : Parcelable.Creator<NotificationAction> {
            override fun createFromParcel(source: Parcel): NotificationAction = NotificationAction(source)
            override fun newArray(size: Int): Array<NotificationAction?> = arrayOfNulls(size)
        }
    }

}
