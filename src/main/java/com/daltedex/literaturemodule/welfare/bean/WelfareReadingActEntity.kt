/*
 * Holds one term of a reading activity from JSON: term index, status, unlocked chapters, coin
 * totals, start and end times, a version string and the v2 gift data. The coin totals, times and
 * version have private setters, so other code only reads them, while Gson writes their backing
 * fields directly.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareReadingActEntity : Parcelable {
    /**
     * Defaults to 1 when terms_index is absent.
     */
    @SerializedName("terms_index")
    val actIndex = 1
    @SerializedName("status")
    var status: Int = 0
    @SerializedName("un_lock_chapters")
    var unlockedChaps: Int = 0

    @SerializedName("coin_num_total")
    var totalCoins: Int = 0
        private set
    @SerializedName("coin_num_day")
    var dayCoins: Int = 0
        private set
    @SerializedName("start_time")
    var startTimestamp: Long = 0
        private set
    @SerializedName("end_time")
    var endTimestamp: Long = 0
        private set
    @SerializedName("version")
    var actVersion: String? = null
        private set

    /** The v2 activity's two gifts (this term's surprise gift and last term's participation gift). */
    @SerializedName("reading_act_v2")
    var readingActV2: WelfareReadingActV2Entity? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    class ReadingActEntityCreator : Parcelable.Creator<WelfareReadingActEntity> {
        override fun createFromParcel(`in`: Parcel): WelfareReadingActEntity? {
            return if (`in`.readInt() != 0) WelfareReadingActEntity() else null
        }

        override fun newArray(size: Int): Array<WelfareReadingActEntity?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ReadingActEntityCreator()
    }
}
