/*
 * Wraps the list of module entities found under the "acts" JSON key and implements Parcelable with
 * a single marker int. writeToParcel always writes 1, and the creator returns null when it reads 0
 * and otherwise a new instance with default fields.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareCenterResult() : Parcelable {
    /**
     * Stays null when the JSON has no "acts" key.
     */
    @SerializedName("acts")
    var acts: List<WelfareModuleEntity> ?= null


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the marker int goes into the parcel; acts is not written.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareCenterResult?> = WelfareCenterResultCreator()
    }

    class WelfareCenterResultCreator : Parcelable.Creator<WelfareCenterResult?> {
        override fun createFromParcel(`in`: Parcel): WelfareCenterResult? {
            return if (`in`.readInt() == 0) null else
                WelfareCenterResult()
        }

        override fun newArray(size: Int): Array<WelfareCenterResult?> = arrayOfNulls(size)
    }
}
