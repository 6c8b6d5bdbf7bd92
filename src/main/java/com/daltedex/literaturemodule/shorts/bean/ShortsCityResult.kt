/*
 * Parcelable holder for a Gson-mapped list of ShortsCityEntity under "flows". Its parcel form is a
 * single int 1. When createFromParcel reads a non-zero int it returns a new instance with flows
 * still at its initial null, and when it reads zero it returns null.
 */
package com.daltedex.literaturemodule.shorts.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class ShortsCityResult : Parcelable {

    @SerializedName("flows")
    var flows: List<ShortsCityEntity>? = null

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShortsCityResult> = object : Parcelable.Creator<ShortsCityResult> {
            override fun createFromParcel(source: Parcel): ShortsCityResult? {
                return if (source.readInt() != 0) ShortsCityResult() else null
            }

            override fun newArray(size: Int): Array<ShortsCityResult?> {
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
