/*
 * Carries splash-screen campaign settings under single-letter JSON keys, parcels them in field
 * order, and decides through isValid whether today falls inside the campaign window.
 */
package com.daltedex.literaturemodule.welfare.festival.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.google.gson.annotations.SerializedName

data class ActFestivalSplashBean(
    @SerializedName("a")
    var maxDiscount: Int = 0,
    @SerializedName("b")
    var startDate: String = "",
    @SerializedName("c")
    var endDate: String = "",
    @SerializedName("d")
    var rewardCoins: Int = 0,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ActFestivalSplashBean> {
            override fun createFromParcel(parcel: Parcel): ActFestivalSplashBean {
                return ActFestivalSplashBean(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<ActFestivalSplashBean?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun isValid(): Boolean {
        return try {
            // All three values are compared as Longs, so the order holds only for same-width digit
            // dates: start 20241120, end 20241130, today 20241125 gives true, and both bounds are
            // inclusive.
            val t = DateTimeUtils.getTodayCompact().toLong()
            val s = startDate.toLong()
            val e = endDate.toLong()
            s <= t && e >= t
        } catch (e: Exception) {
            false
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(maxDiscount)
        parcel.writeString(startDate)
        parcel.writeString(endDate)
        parcel.writeInt(rewardCoins)
    }

    override fun describeContents(): Int {
        return 0
    }
}
