/*
 * Holds one book tag's display style (an icon style number plus background colour, text and text
 * colour strings), which Gson fills from the snake_case JSON keys and Android can pass between
 * components as a Parcelable.
 */
package com.daltedex.literaturemodule.book.store.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * function:书籍tag model
 */
data class BookExtraTag(
        @SerializedName("icon_style")
        var iconStyle: Int = 0,//图标样式
        @SerializedName("bg_color")
        var bgColor: String = "",//背景色
        @SerializedName("text")
        var text: String = "",//文字
        @SerializedName("text_color")
        var textColor: String = ""//文字颜色
) : Parcelable {


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookExtraTag> = object : Parcelable.Creator<BookExtraTag> {
            // The fields are read back in the same order writeToParcel writes them (int, then
            // three strings); changing either side alone would shift every field.
            override fun createFromParcel(source: Parcel): BookExtraTag =
                    BookExtraTag(source.readInt(), source.readString()!!, source.readString()!!, source.readString()!!)
            override fun newArray(size: Int): Array<BookExtraTag?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeInt(iconStyle)
        writeString(bgColor)
        writeString(text)
        writeString(textColor)
        // The with block returns its last expression, so this keeps the result Unit, which the
        // override requires.
        Unit
    }
}
