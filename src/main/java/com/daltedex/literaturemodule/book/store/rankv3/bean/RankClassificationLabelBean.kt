/*
 * Parcelable record for one classification label. The nullable id and hot are each written as a
 * flag: 1 followed by the value, or 0 alone. Type is written directly, and the strings rely on
 * Parcel's own null handling. createFromParcel reads flag, id, type, name, image, flag, hot in
 * that order.
 */
package com.daltedex.literaturemodule.book.store.rankv3.bean

import android.os.Parcel
import android.os.Parcelable

class RankClassificationLabelBean(
        val id: Int?,
        val type: Int,
        val name: String?,
        val image: String?,
        val hot: Int?

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {

        if(id!=null) {
            dest.writeInt(1!!)
            dest.writeInt(id!!)
        }else {
            dest.writeInt(0!!)
        }
        dest.writeInt(type)
        dest.writeString(name)
        dest.writeString(image)
        if(hot!=null) {
            dest.writeInt(1!!)
            dest.writeInt(hot!!)
        }else {
            dest.writeInt(0!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RankClassificationLabelBean> = RankClassificationLabelBeanCreator()
    }

    class RankClassificationLabelBeanCreator : Parcelable.Creator<RankClassificationLabelBean> {

        override fun createFromParcel(source: Parcel): RankClassificationLabelBean {
            // Kotlin evaluates these arguments left to right, which keeps the reads aligned with
            // the writes; for id = 7 the parcel holds 1, 7 and the first argument yields 7.
            return RankClassificationLabelBean(
                    if(source.readInt()!=0) source.readInt() else null,
                    source.readInt(),
                    source.readString(),
                    source.readString(),
                    if(source.readInt()!=0) source.readInt() else null
            )
        }

        override fun newArray(size: Int): Array<RankClassificationLabelBean?> {
            return arrayOfNulls(size)
        }
    }
}
