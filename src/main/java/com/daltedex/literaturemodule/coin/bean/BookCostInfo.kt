/*
 * Wraps an optional list of ChapterCost entries and makes it Parcelable by hand. The list is
 * written as a presence flag, then its size, then each element through ChapterCost's own
 * writeToParcel. createFromParcel mirrors this and hands each element to ChapterCost.CREATOR, so
 * both sides depend on ChapterCost's reader and writer staying in step.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BookCostInfo(
        @SerializedName("chapters") var chapters: MutableList<ChapterCost>?
) :Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BookCostInfo> {
            override fun createFromParcel(parcel: Parcel): BookCostInfo {
                // A 0 flag gives null chapters; otherwise size elements are read, and a size of 0
                // gives an empty list.
                return BookCostInfo(if(parcel.readInt()!=0) parcel.readInt().let { size ->
                    ArrayList<ChapterCost>(size).apply {
                        var t = size
                        while (t-- !=0) {
                            // Each element must read exactly what its writer produced, or every
                            // later element is misaligned.
                            add(ChapterCost.CREATOR.createFromParcel(parcel))
                        }
                    }
                } else null)
            }

            override fun newArray(size: Int): Array<BookCostInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        chapters?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (i in it){
                i.writeToParcel(parcel,0)
            }
        }?: let {
            parcel.writeInt(0)
        }
    }
}
