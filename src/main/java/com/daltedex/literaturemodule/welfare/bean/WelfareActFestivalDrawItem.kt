/*
 * Describes one festival draw-table entry parsed by Gson into id, type and num, with 0 and "" when
 * keys are missing. Only a marker int crosses the parcel, so id, type and num are not carried
 * over.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareActFestivalDrawItem : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareActFestivalDrawItem> {
            override fun createFromParcel(parcel: Parcel): WelfareActFestivalDrawItem? {
                // Reads the marker from writeToParcel; 0 would mean null.
                return if (parcel.readInt() == 0) null else WelfareActFestivalDrawItem()
            }

            override fun newArray(size: Int): Array<WelfareActFestivalDrawItem?> {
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

    @SerializedName("id")
    var id: Int = 0

    @SerializedName("type")
    var type: String = ""

    @SerializedName("num")
    var num: Int = 0
}
