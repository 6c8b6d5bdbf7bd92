/*
 * Records how one paragraph sits on a page: its page index, text, start and end points and
 * rectangles, line count and selection mode. It is parcelled by writing and reading the same
 * fields in the same order, and ParagraphData nests it inside its own parcel.
 */
package com.dalmeria.readerlib.model

import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

class SimplePageParagraphData(
    var pageIndex: Int = -1,
    var content: String = "",
    var paragraphStart: PointF? = null,
    var paragraphEnd : PointF? = null,
    var paragraphStartRect: RectF? = null,
    var paragraphEndRect : RectF? = null,
    var lineCount: Int = 0,
    var selectionMode: Int = 0
) :  Parcelable {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(pageIndex)
        writeString(content)
        // writeParcelable records a null value as null, so absent points and rectangles come back
        // as null.
        writeParcelable(paragraphStart, flags)
        writeParcelable(paragraphEnd, flags)
        writeParcelable(paragraphStartRect, flags)
        writeParcelable(paragraphEndRect, flags)
        writeInt(lineCount)
        writeInt(selectionMode)
    }

    class Creator: Parcelable.Creator<SimplePageParagraphData>{
        override fun createFromParcel(source: Parcel): SimplePageParagraphData{
            // content is read with !! because the constructor needs a non-null String. The class
            // loader lets readParcelable rebuild the PointF and RectF values.
            return SimplePageParagraphData(source.readInt(),source.readString()!!,
                source.readParcelable(SimplePageParagraphData::class.java.classLoader),source.readParcelable(SimplePageParagraphData::class.java.classLoader),source.readParcelable(SimplePageParagraphData::class.java.classLoader),source.readParcelable(SimplePageParagraphData::class.java.classLoader),source.readInt(),source.readInt())

        }

        override fun newArray(size: Int): Array<SimplePageParagraphData?> {
            return arrayOfNulls(size)
        }
    }
}
