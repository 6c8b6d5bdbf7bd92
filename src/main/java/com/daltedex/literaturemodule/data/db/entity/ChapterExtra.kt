/*
 * Holds a chapter's chain list and chain version. It doubles as its own ObjectBox
 * PropertyConverter, so Chapter.chapterExtra is stored as a fastjson JSON string. As a Parcelable
 * it writes the list and then the version, and Chapter embeds this after a presence flag.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable

import com.alibaba.fastjson.JSON

import io.objectbox.converter.PropertyConverter

data class ChapterExtra(var chainList: MutableList<String>? = null, var chainVersion: String? = null) : PropertyConverter<ChapterExtra, String>, Parcelable {
    /**
     * A null extra is stored as "" rather than as JSON.
     */
    override fun convertToDatabaseValue(extra: ChapterExtra?): String {
        extra?.let {
            return JSON.toJSONString(it)
        } ?: return ""
    }

    override fun convertToEntityProperty(databaseValue: String?): ChapterExtra {

        databaseValue?.let {
            // A null column, or a parse that returns null, gives an empty ChapterExtra, so reads
            // never hand the entity a null from here.
            return JSON.parseObject(it, ChapterExtra::class.java) ?: ChapterExtra()
        } ?: return ChapterExtra()

    }

    companion object CREATOR : Parcelable.Creator<ChapterExtra> {
        override fun createFromParcel(parcel: Parcel): ChapterExtra {
            // Reads the list before the version, matching writeToParcel; a list written as null is
            // read back as null.
            return ChapterExtra(parcel.createStringArrayList(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ChapterExtra?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeStringList(chainList)
        parcel.writeString(chainVersion)
    }
}
