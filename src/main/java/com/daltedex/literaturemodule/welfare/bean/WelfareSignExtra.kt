/*
 * Wraps an optional reader sign-in block that Gson reads from the reader_sign_v2 key, and the
 * field stays null when that key is absent. The creator returns null when the first parcel int is
 * 0, and a default instance otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareSignExtra() : Parcelable {
    @SerializedName("reader_sign_v2")
    var readerSignV2: WelfareReaderSign? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = WelfareSignExtraCreator()
    }

    class WelfareSignExtraCreator : Parcelable.Creator<WelfareSignExtra?> {
        override fun createFromParcel(source: Parcel): WelfareSignExtra? {
            val isRead = source.readInt()
            return if (isRead == 0) null else WelfareSignExtra()
        }

        override fun newArray(size: Int): Array<WelfareSignExtra?> {
            return arrayOfNulls(size)
        }
    }

}
