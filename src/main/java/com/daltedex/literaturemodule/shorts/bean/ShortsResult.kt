/*
 * Parcelable holder for one Gson-mapped Shorts under "detail". Its parcel form is a single int 1.
 * When createFromParcel reads a non-zero int it returns a new instance whose detail is still null,
 * and when it reads zero it returns null.
 */
package com.daltedex.literaturemodule.shorts.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.google.gson.annotations.SerializedName

class ShortsResult : Parcelable {

    @SerializedName("detail")
    var detail: Shorts? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShortsResult> = object : Parcelable.Creator<ShortsResult> {
            override fun createFromParcel(source: Parcel): ShortsResult? {
                return if (source.readInt() != 0) ShortsResult() else null
            }

            override fun newArray(size: Int): Array<ShortsResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.let {
            it.writeInt(1)
        }
    }

}
