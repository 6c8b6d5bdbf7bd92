/*
 * Gson-serialized record mapping short JSON keys to book, media, config and show-tracking fields;
 * resetBook clears only the book and media part, and parceling carries a marker instead of the
 * field values.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class SplashBookRecord : Parcelable {

    @SerializedName("b1")
    var bBookId: Long = 0L

    @SerializedName("b2")
    var bNtu: String? = null

    @SerializedName("b3")
    var bMediaId: String? = null

    @SerializedName("b4")
    var bMediaUrl: String? = null

    @SerializedName("d1")
    var dMediaCached = false

    @SerializedName("s1")
    var sTodayShow = false

    @SerializedName("b5")
    var bBookIdList: MutableList<Long> = mutableListOf()

    @SerializedName("c1")
    var cStartTimes: Int = 1

    @SerializedName("c2")
    var cSkipTime: Int = 5

    @SerializedName("c3")
    var cMediaSkipTime: Int = 5

    @SerializedName("c4")
    var cBookShowLimit: Int = 3

    @SerializedName("c5")
    var cSupportLangList: MutableList<String> = mutableListOf()

    @SerializedName("s2")
    var sShowBooks: MutableList<Long> = mutableListOf()

    @SerializedName("s3")
    var sTodayShowBooks: MutableList<Long> = mutableListOf()

    @SerializedName("s4")
    var sBookShowTimes: MutableMap<Long, Int> = mutableMapOf()

    /**
     * Leaves the c* config values and the sTodayShow, sShowBooks, sTodayShowBooks and
     * sBookShowTimes tracking data untouched.
     */
    fun resetBook() {
        bBookId = 0
        bNtu = null
        bMediaId = null
        bMediaUrl = null
        dMediaCached = false
        bBookIdList.clear()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes only the int 1, so no field values enter the Parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(1)
    }

    companion object CREATOR : Parcelable.Creator<SplashBookRecord> {
        /**
         * Returns a new record with default field values when the marker is nonzero, and null when
         * it is zero, matching the nullable result type.
         */
        override fun createFromParcel(parcel: Parcel): SplashBookRecord? {
            return if (parcel.readInt() != 0) SplashBookRecord() else null
        }

        override fun newArray(size: Int): Array<SplashBookRecord?> {
            return arrayOfNulls(size)
        }
    }
}
