/*
 * Describes a book shown on a landing screen, with its id, labels, cover URL and name.
 * WelfareReadAppTask holds it as landingBook, and Gson leaves 0, null or an empty string for any
 * missing key.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadAppLandingBook : Parcelable {
    @SerializedName("book_id")
    var bookId: Long = 0
    @SerializedName("labels")
    var labels: List<String>? = null
    @SerializedName("cover_url")
    var coverUrl: String = ""
    @SerializedName("book_name")
    var bookName: String = ""

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class ReadAppLandingBookCreator : Parcelable.Creator<WelfareReadAppLandingBook> {
        /**
         * This reads back the single int that writeToParcel writes. It returns a new default
         * instance when that int is nonzero and null otherwise.
         */
        override fun createFromParcel(`in`: Parcel): WelfareReadAppLandingBook? {
            return if (`in`.readInt() != 0) WelfareReadAppLandingBook() else null
        }

        override fun newArray(size: Int): Array<WelfareReadAppLandingBook?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReadAppLandingBookCreator()
    }

}
