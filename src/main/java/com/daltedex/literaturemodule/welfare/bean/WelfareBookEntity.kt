/*
 * Pairs a book id with a finished count parsed from JSON, both defaulting to 0. The parcel carries
 * only a marker int, so a rebuilt entity has both fields at 0.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareBookEntity : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareBookEntity> {
            override fun createFromParcel(parcel: Parcel): WelfareBookEntity? {
                // Marker 0 gives null, else a fresh default entity.
                return if (parcel.readInt() == 0) null else WelfareBookEntity()
            }

            override fun newArray(size: Int): Array<WelfareBookEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    @SerializedName("book_id")
    var bookId = 0

    @SerializedName("finished_num")
    var finishedNum = 0
}
