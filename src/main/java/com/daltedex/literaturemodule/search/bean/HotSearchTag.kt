/*
 * Holds one hot-search tag name from JSON key tag_name and parcels it as a single string.
 */
package com.daltedex.literaturemodule.search.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class HotSearchTag(
    @SerializedName("tag_name")
    var tagName: String? = null
) : Parcelable {

    /**
     * Drops the first two characters whether or not isLabel holds, so "# fantasy" gives "fantasy".
     * A null name gives an empty string.
     */
    val realLabel : String get() {
        return tagName?.drop(2) ?: ""
    }

    /**
     * True only for names that start with "#" followed by a space; a null name is false.
     */
    val isLabel: Boolean get() {
        return tagName?.startsWith("# ") ?: false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(tagName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Android finds it as the static creator. It reads back the
     * one string writeToParcel wrote.
     */
    companion object CREATOR : Parcelable.Creator<HotSearchTag> {
        override fun createFromParcel(parcel: Parcel): HotSearchTag {
            return HotSearchTag(parcel.readString())
        }

        override fun newArray(size: Int): Array<HotSearchTag?> {
            return arrayOfNulls(size)
        }
    }
}
