/*
 * Holds the city and IP values that Gson fills from the ip_city and ip JSON keys, and makes them
 * parcelable.
 */
package com.daltedex.literaturemodule.data.net.module.user

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class QueryIPResult(
        @SerializedName("ip_city")
        var ipCity: String? = "",
        @SerializedName("ip")
        var ip:String? = ""
):Parcelable{
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ipCity)
        parcel.writeString(ip)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<QueryIPResult> = QueryIPResultCreator()
    }

    class QueryIPResultCreator : Parcelable.Creator<QueryIPResult> {
        /**
         * Reads city first and then ip, matching writeToParcel; a null written for either comes
         * back as null.
         */
        override fun createFromParcel(parcel: Parcel) = QueryIPResult(parcel.readString(),parcel.readString())

        override fun newArray(size: Int): Array<QueryIPResult?> = arrayOfNulls(size)
    }
}
