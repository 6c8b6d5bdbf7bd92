/*
 * Holds a coin reward result from JSON: the amount added and the resulting balance. The parcel
 * carries only a marker int, so a rebuilt instance has both fields at 0.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareActBigCoinsReward : Parcelable{
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareActBigCoinsReward> {
            override fun createFromParcel(parcel: Parcel): WelfareActBigCoinsReward? {
                // Marker 0 gives null; otherwise a new default instance is returned.
                return if(parcel.readInt() == 0) null else WelfareActBigCoinsReward()
            }

            override fun newArray(size: Int): Array<WelfareActBigCoinsReward?> {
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

    @SerializedName("add_count")
    var addCount: Int = 0

    @SerializedName("balance")
    var balance: Int = 0
}
