/*
 * Holds one recommendation, an id and a text mapped from the JSON keys "id" and "content", and
 * carries it between Android components as a Parcelable whose two strings are written and read in
 * the same order.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class BookRecInfo(
    @SerializedName("id") var recId: String = "",
    @SerializedName("content") var recContent: String = ""
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<BookRecInfo> {
        override fun createFromParcel(parcel: Parcel): BookRecInfo {
            // The !! checks cannot fail for data written by writeToParcel, since both properties
            // are non-null.
            return BookRecInfo(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<BookRecInfo?> {
            return arrayOfNulls(size)
        }
    }

    fun isLong(): Boolean {
        // Text of 100 characters or more counts as long; 99 does not.
        return recContent.length >= 100
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recId)
        parcel.writeString(recContent)
    }
}
