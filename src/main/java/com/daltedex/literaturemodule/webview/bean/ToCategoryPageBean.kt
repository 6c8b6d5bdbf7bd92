/*
 * Describes the target of a jump to a category page and moves it between components as a
 * Parcelable. writeToParcel writes the five fields in constructor order, and the nested creator
 * reads them back in the same order. tagId is the only nullable number, so it is the only field
 * that carries an extra presence flag.
 */
package com.daltedex.literaturemodule.webview.bean

import android.os.Parcel
import android.os.Parcelable

/**
 *
 * 跳转到分类的实体
 */
class ToCategoryPageBean(
    val gender: Int = 0,
    val tagId: Int? = 0,
    val tagName: String? = null,
    val sortTitle: Int = 0,
    var bookFinished: Int = -1   //标识书籍是否完结   0-未完结 1-完结 -1 全部

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(gender)
        // A non-null tagId is written as flag 1 followed by the id, and null is written as a
        // single 0.
        if (tagId != null) {
            parcel.writeInt(1)
            parcel.writeInt(tagId)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(tagName)
        parcel.writeInt(sortTitle)
        parcel.writeInt(bookFinished)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ToCategoryPageBean> = ToCategoryPageBeanCreator()
    }

    class ToCategoryPageBeanCreator : Parcelable.Creator<ToCategoryPageBean> {
        override fun createFromParcel(parcel: Parcel): ToCategoryPageBean {
            // Arguments are read top to bottom. The second read is the tagId flag: a non-zero flag
            // triggers one more read for the id, and 0 yields null without consuming a value.
            val toCategoryPageBean = ToCategoryPageBean(
                parcel.readInt(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt()
            )
            return toCategoryPageBean
        }

        override fun newArray(size: Int): Array<ToCategoryPageBean?> {
            return arrayOfNulls(size)
        }
    }
}
