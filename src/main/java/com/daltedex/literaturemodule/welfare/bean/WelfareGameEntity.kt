/*
 * A game entry parsed by Gson that holds an id, URL, language, schema and a nested
 * WelfareGameInfoEntity. Its Parcelable methods pass only a marker int, and the creator rebuilds a
 * default instance or returns null.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareGameEntity() : Parcelable{
    @SerializedName("id")
    var videoId: Int = 0
        private set

    @SerializedName("url")
    var videoUrl: String? = null
        private set

    /**
     * Declared as a val, so after construction only Gson's reflective assignment changes it; it
     * reads "" when the key is absent.
     */
    @SerializedName("lang")
    val lang: String = ""

    @SerializedName("schema")
    var gameSchema: String? = null
        private set

    /**
     * Null when the JSON has no "app_info" object.
     */
    @SerializedName("app_info")
    var gameInfo: WelfareGameInfoEntity? = null
        private set
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes no fields, only the marker that createFromParcel checks.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareGameEntity?> = WelfareGameEntityCreator()
    }

    class WelfareGameEntityCreator : Parcelable.Creator<WelfareGameEntity?> {
        override fun createFromParcel(`in`: Parcel): WelfareGameEntity? {
            return if (`in`.readInt() == 0) null else
                WelfareGameEntity()
        }

        override fun newArray(size: Int): Array<WelfareGameEntity?> = arrayOfNulls(size)
    }
}
