/*
 * Bundles books, splash show settings, an ntu string and first chapters parsed from JSON. Only a
 * marker int is parcelled, so the rebuilt result has all of these at their defaults.
 */
package com.daltedex.literaturemodule.welfare.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.google.gson.annotations.SerializedName

class WelfareBookResult : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<WelfareBookResult> {
            override fun createFromParcel(parcel: Parcel): WelfareBookResult? {
                return if (parcel.readInt() == 0) null else WelfareBookResult()
            }

            override fun newArray(size: Int): Array<WelfareBookResult?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }


    @SerializedName("books")
    var books: List<Book>? = null

    /**
     * Declared val with a null default, so only deserialization fills it; firstChapters works the
     * same way.
     */
    @SerializedName("show_conf")
    val showConf: SplashShowConf? = null

    @SerializedName("ntu")
    var ntu: String? = ""

    @SerializedName("bookChapterAllInfo")
    val firstChapters: List<Chapter>? = null
}
