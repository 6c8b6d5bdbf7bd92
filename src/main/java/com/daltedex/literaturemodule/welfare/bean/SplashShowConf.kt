/*
 * Carries splash display settings parsed by Gson, each with a default that applies when its key is
 * absent. Unlike the sibling beans, it writes every field to the parcel and reads them back in the
 * same order, so writeToParcel and createFromParcel must change together.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class SplashShowConf(
        @SerializedName("splash_book_start_time")
        val startTimes: Int = 1,
        @SerializedName("splash_book_show_no_video_time")
        val skipTime: Int = 5,
        @SerializedName("splash_book_show_video_time")
        val mediaSkipTime: Int = 5,
        @SerializedName("splash_good_book_show_times")
        val bookShowLimitTimes: Int = 3,
        @SerializedName("splash_good_book_show_lang_list")
        var splashLangList: List<String>? = null,
        ) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SplashShowConf> {
            override fun createFromParcel(parcel: Parcel): SplashShowConf {
                // Arguments follow the write order, four ints and then the language list; swapping
                // any read would shift values into the wrong fields.
                return SplashShowConf(
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.createStringArrayList()
                )
            }

            override fun newArray(size: Int): Array<SplashShowConf?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(startTimes)
        parcel.writeInt(skipTime)
        parcel.writeInt(mediaSkipTime)
        parcel.writeInt(bookShowLimitTimes)
        // A null list is written as a null marker, which createStringArrayList turns back into
        // null.
        parcel.writeStringList(splashLangList)
    }
}
