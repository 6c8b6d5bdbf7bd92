/*
 * Carries one tab index, defaulting to -1 when none is given, and passes it between Android
 * components as a Parcelable.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class StoreTabBean(
    @SerializedName("tab") val tab : Int = -1
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tab)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<StoreTabBean> {
        override fun createFromParcel(parcel: Parcel): StoreTabBean {
            // Reads back the single int that writeToParcel wrote, so both methods must keep the
            // same field order.
            return StoreTabBean(parcel.readInt())
        }

        override fun newArray(size: Int): Array<StoreTabBean?> {
            return arrayOfNulls(size)
        }
    }


}
