/*
 * App details mapped from JSON by Gson, found inside WelfareGameEntity under "app_info". Several
 * properties are vals defaulting to "", which Gson still fills by reflection. The rest are vars
 * with private setters, so outside code can read them but not write them. Parcelling sends only
 * the int 1, and the creator answers with null for 0 or a new default instance otherwise.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class WelfareGameInfoEntity() : Parcelable {
    @SerializedName("product_id")
    val gameName: String = ""


    @SerializedName("app_id")
    var gameId: String? = null
        private set

    @SerializedName("app_name")
    var gamePackage: String? = null
        private set

    @SerializedName("slogan")
    val gameSlogan: String = ""

    /**
     * These two JSON keys are capitalised, unlike the snake_case keys around them, and Gson fills
     * the field only when the key matches exactly.
     */
    @SerializedName("DownloadNum")
    val gameDownload: String = ""

    @SerializedName("LikeNum")
    val gameLike: String = ""

    @SerializedName("star_rate")
    var gameRate: Int = 0
        private set

    @SerializedName("icon")
    var gameIcon: String? = null
        private set

    /**
     * Null, not an empty list, when no "banners" key arrives.
     */
    @SerializedName("banners")
    var gameBanners: List<String>? = null
        private set

    @SerializedName("schema")
    var schema: String? = null
        private set

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WelfareGameInfoEntity?> = WelfareGameInfoEntityCreator()
    }

    class WelfareGameInfoEntityCreator : Parcelable.Creator<WelfareGameInfoEntity?> {
        override fun createFromParcel(`in`: Parcel): WelfareGameInfoEntity? {
            // A non-zero marker produces an instance with all fields at their defaults.
            return if (`in`.readInt() == 0) null else
                WelfareGameInfoEntity()
        }

        override fun newArray(size: Int): Array<WelfareGameInfoEntity?> = arrayOfNulls(size)
    }
}
