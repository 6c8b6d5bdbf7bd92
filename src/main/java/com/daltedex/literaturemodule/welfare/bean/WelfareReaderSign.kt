/*
 * Holds the reader sign-in block that WelfareModuleEntity keeps as readerSign: a status, a list of
 * book ids, two chapter counts and an inExp value. Each is left at 0 or null when its key is
 * absent. writeToParcel writes a single int, and createFromParcel returns a fresh default instance
 * when that int is nonzero, or null otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReaderSign: Parcelable {
    @SerializedName("status")
    var status: Int = 0
    @SerializedName("book_ids")
    var bookIds: List<Long>? = null
    @SerializedName("chapters_num_n")
    var chapterUnlockNumsN: Int = 0
    @SerializedName("chapters_num_m")
    var chapterUnlockNumsM: Int = 0
    @SerializedName("in_exp")
    var inExp: Int = 0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class ReaderSignCreator : Parcelable.Creator<WelfareReaderSign> {
        override fun createFromParcel(`in`: Parcel): WelfareReaderSign? {
            return if (`in`.readInt() != 0) WelfareReaderSign() else null
        }

        override fun newArray(size: Int): Array<WelfareReaderSign?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReaderSignCreator()
    }
}
