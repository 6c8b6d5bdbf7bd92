/*
 * Holds one rank response: a description, labels, books, the nid and ntu strings, rank names,
 * classification groups and a jump parameter mapped from the jump_parameter key. It is parcelled
 * as the marker int 1, and reading returns a new default instance when that int is nonzero, else
 * null.
 */
package com.daltedex.literaturemodule.book.store.rankv2.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.book.store.rankv3.bean.RankClassificationBean
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class NewRankResultV2() : Parcelable {

    var description = ""
    var labels: List<NewRankLabelsV2>? = null
    var books: List<Book>? = null
    var nid: String? = null
    var ntu: String? = null
    var ranks: List<String>? = null
    var groups: List<RankClassificationBean>? = null
        /**
         * Outside code can read groups but cannot assign it; Gson can still fill it by reflection.
         */
        private set

    @SerializedName("jump_parameter")
    var jumpParameter: JumpParameter? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewRankResultV2> {
            override fun createFromParcel(parcel: Parcel): NewRankResultV2? {
                return if (parcel.readInt() != 0) NewRankResultV2() else null
            }

            override fun newArray(size: Int): Array<NewRankResultV2?> {
                return arrayOfNulls(size)
            }
        }
    }
}
