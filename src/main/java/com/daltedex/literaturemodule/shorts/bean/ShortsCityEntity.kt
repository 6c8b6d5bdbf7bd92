/*
 * Gson-mapped block with module, ntu, title, a list of Shorts and a rank number, which can also
 * travel in an Android Parcel. writeToParcel and CREATOR.createFromParcel handle the fields in the
 * same order: three strings, a presence flag with the list size and items, then rankNo.
 */
package com.daltedex.literaturemodule.shorts.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Shorts
import com.google.gson.annotations.SerializedName

class ShortsCityEntity(
        @SerializedName("module") var module: String? = null,
        @SerializedName("ntu") var ntu: String? = null,
        @SerializedName("title") var title: String? = null,
        @SerializedName("shorts") var shorts: List<Shorts>? = null,
        var rankNo: Int = 0

) : BaseEntity(), Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ShortsCityEntity?> = object : Parcelable.Creator<ShortsCityEntity?> {
            override fun createFromParcel(source: Parcel): ShortsCityEntity? {
                // Arguments are read in exactly the order writeToParcel writes them, so a change
                // on one side must be mirrored on the other or later fields read the wrong bytes.
                return ShortsCityEntity(
                        source.readString(), source.readString(), source.readString(),
                        // a non-zero flag means a list follows: its size, then each item
                        if (source.readInt() != 0) {
                            val size = source.readInt()
                            ArrayList<Shorts>(size).apply {
                                for (i in 0 until size) {
                                    add(Shorts.CREATOR.createFromParcel(source))
                                }
                            }
                        } else {
                            null
                        },
                        source.readInt()
                )
            }

            override fun newArray(size: Int): Array<ShortsCityEntity?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.let {
            it.writeString(module)
            it.writeString(ntu)
            it.writeString(title)
            // A null list writes only 0, while an empty list writes 1 then 0, so it reads back as
            // an empty list rather than as null.
            if (shorts != null) {
                it.writeInt(1)
                it.writeInt(shorts!!.size)
                // Each item is written with flags 0, and Shorts.CREATOR reads it back the same
                // number of times.
                shorts!!.forEach { shorts -> shorts.writeToParcel(it, 0) }
            } else {
                it.writeInt(0)
            }
            it.writeInt(rankNo)
        }
    }
}
