/*
 * Holds a campaign book's splash data, serialized as JSON under short keys and passed between
 * components as a Parcelable. writeToParcel and createFromParcel must keep the same field order.
 * canShow combines a global already-shown flag with the delegate's persisted show counter.
 */
package com.daltedex.literaturemodule.splash.camp

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.library.utils.AppStateCache
import com.google.gson.annotations.SerializedName

data class CampBookSplashBean(
    @SerializedName("a") var bookId: Long = 0,
    @SerializedName("b") var bookTitle: String = "",
    @SerializedName("c") var bookCoverUrl: String = "",
    @SerializedName("d") var bookDesc: String = "",
    @SerializedName("e") var showLimit: Int = 0,
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CampBookSplashBean> {
        override fun createFromParcel(parcel: Parcel): CampBookSplashBean {
            return CampBookSplashBean(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<CampBookSplashBean?> {
            return arrayOfNulls(size)
        }
    }

    fun canShow(): Boolean {
        if (AppStateCache.isCampBookSplashShow()) {
            return false
        }
        // For example, with showLimit 3 this is true at showTimes 2 and false at 3; the default
        // limit of 0 never shows.
        return CampBookDelegate.showTimes < showLimit
    }


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeString(bookTitle)
        parcel.writeString(bookCoverUrl)
        parcel.writeString(bookDesc)
        parcel.writeInt(showLimit)
    }

}
