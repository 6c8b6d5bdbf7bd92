/*
 * BookExtraDetail carries a book's ranking label data: its label name, title, type, id and rank
 * number. Gson fills it from snake_case JSON keys through SerializedName. The Parcel constructor
 * reads the five fields in the same order that writeToParcel writes them.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class BookExtraDetail() : Parcelable {
    companion object CREATOR : Parcelable.Creator<BookExtraDetail> {
        override fun createFromParcel(parcel: Parcel): BookExtraDetail {
            return BookExtraDetail(parcel)
        }

        override fun newArray(size: Int): Array<BookExtraDetail?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The JSON key differs from the property name, so "rank_no": 3 sets rankNo to 3.
     */
    @SerializedName("rank_label_name")
    var rankLabelName: String? = null

    @SerializedName("rank_title")
    var rankTitle: String? = null

    @SerializedName("rank_label_type")
    var rankLabelType: Int = 0

    @SerializedName("rank_label_id")
    var rankLabelId: Int = 0

    @SerializedName("rank_no")
    var rankNo: Int = 0

    /**
     * The read order must match writeToParcel, because the fields are unlabeled in the parcel.
     */
    constructor(parcel: Parcel) : this() {
        rankLabelName = parcel.readString()
        rankTitle = parcel.readString()
        rankLabelType = parcel.readInt()
        rankLabelId = parcel.readInt()
        rankNo = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(rankLabelName)
        parcel.writeString(rankTitle)
        parcel.writeInt(rankLabelType)
        parcel.writeInt(rankLabelId)
        parcel.writeInt(rankNo)
    }

    override fun describeContents(): Int {
        return 0
    }
}
