/*
 * Holds a video id and URL parsed by Gson from the keys below, and carries both strings across
 * Android Parcels; writeToParcel and the creator must handle the two strings in the same order.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class WelfareBookVideo(
    @SerializedName("video_id") var videoId: String? = "",
    @SerializedName("video_url") var videoUrl: String? = "") : Parcelable{
    /**
     * True only when both fields are non-null and contain a non-whitespace character; a null, ""
     * or "  " in either field makes it false.
     */
    fun isValid(): Boolean{
        return !(videoId.isNullOrBlank() || videoUrl.isNullOrBlank())
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes videoId and then videoUrl, which is the order createFromParcel reads them back.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(videoId)
        parcel.writeString(videoUrl)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareBookVideo> = WelfareBookVideoCreator()
    }

    class WelfareBookVideoCreator : Parcelable.Creator<WelfareBookVideo> {
        override fun createFromParcel(`in`: Parcel): WelfareBookVideo {
            // readString can return null, and the nullable constructor parameters accept it.
            return WelfareBookVideo(`in`.readString(), `in`.readString())
        }

        override fun newArray(size: Int): Array<WelfareBookVideo?> = arrayOfNulls(size)
    }
}
