/*
 * Holds one reader font's descriptive strings plus its download state and progress, and can be
 * passed between components as a Parcelable.
 */
package com.daltedex.literaturemodule.book.read.readerpage.bean

import android.os.Parcel
import android.os.Parcelable

import com.daltedex.literaturemodule.book.read.readerpage.adapter.FontDownLoadState

class Font() : Parcelable {
    var code: String? = null
    var name: String? = null
    var image: String? = null
    var url: String? = null
    var size: String? = null
    /**
     * fontDownLoadState and progress are not written to the parcel, so a Font rebuilt from a
     * parcel has null state and progress 0f.
     */
    var fontDownLoadState: FontDownLoadState? = null
    var progress: Float = 0f


    /**
     * Reads the five strings in exactly the order writeToParcel writes them; changing the order on
     * one side shifts values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        code = parcel.readString()
        name = parcel.readString()
        image = parcel.readString()
        url = parcel.readString()
        size = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(name)
        dest.writeString(image)
        dest.writeString(url)
        dest.writeString(size)
    }

    companion object CREATOR : Parcelable.Creator<Font> {


        override fun createFromParcel(parcel: Parcel): Font {
            return Font(parcel)
        }

        override fun newArray(size: Int): Array<Font?> {
            return arrayOfNulls(size)
        }
    }

}
