/*
 * Carries a paragraph's ids, text, byte offsets, per-key page info and selection state through a
 * Parcel. writeToParcel and Creator.createFromParcel must handle the fields in the same order, so
 * adding a field means changing both together. Each nullable int is written as a 0 or 1 flag,
 * followed by the value only when the flag is 1.
 */
package com.dalmeria.readerlib.model

import android.os.Parcel
import android.os.Parcelable

class ParagraphData(
    var paragraphId: Int,
    var chapterId: Int,
    var content: String? = null,
    var byteLength: Int = 0,
    var byteLengthFromStart: Int = 0,
    val info: MutableMap<Int, SimplePageParagraphData> = HashMap(),
    var selection: Int? = null,
    var selectedText: String? = null,
    var selectionMode: Int = 0,
    var markId:Int? = null
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = Creator()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(paragraphId)
        writeInt(chapterId)
        writeString(content)
        writeInt(byteLength)
        writeInt(byteLengthFromStart)
        // The count comes before the entries so the reader knows how many key/entry pairs follow.
        writeInt(info.size)
        for ((k, v) in info) {
            writeInt(k)
            v.writeToParcel(this, 0)
        }
        // A null selection writes only the 0 flag. A set selection, such as 5, writes 1 and then
        // 5.
        if (selection != null) {
            writeInt(1)
            writeInt(selection as Int)
        } else {
            writeInt(0)
        }
        writeString(selectedText)
        writeInt(selectionMode)
        if (markId != null) {
            writeInt(1)
            writeInt(markId as Int)
        } else {
            writeInt(0)
        }
    }

    class Creator : Parcelable.Creator<ParagraphData> {
        override fun createFromParcel(source: Parcel): ParagraphData {
            return ParagraphData(
                source.readInt(),
                source.readInt(),
                source.readString(), source.readInt(), source.readInt(), LinkedHashMap<Int, SimplePageParagraphData>().apply {
                    repeat(source.readInt()) {
                        this[source.readInt()] = SimplePageParagraphData.CREATOR.createFromParcel(source)
                    }
                }, if (source.readInt() != 0) source.readInt() else null, source.readString(),source.readInt(),if (source.readInt() != 0) source.readInt() else null
            )

        }

        override fun newArray(size: Int): Array<ParagraphData?> {
            return arrayOfNulls(size)
        }
    }
}
