/*
 * Describes a book label with two numeric ids, a display name and the ntu and nid strings, and
 * copies it into a Parcel and back by position, with equality based on all five values.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.global.NtuModelBean
import com.google.gson.annotations.SerializedName

/**
 * 书籍标签
 */
data class BookLabel(
        @SerializedName("tag_id")
        val tag_id: Int = 0,

        @SerializedName("class_id")
        val class_id: Int = 0,

        @SerializedName("name")
        var name: String?,

        var ntu: String?,
        var nid: String?

) : NtuModelBean(), Parcelable {

    /**
     * Writes in constructor order: tag_id, class_id, name, ntu, nid. BookLabelCreator reads them
     * back as positional constructor arguments, so both sides must change together.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tag_id)
        parcel.writeInt(class_id)
        parcel.writeString(name)
        parcel.writeString(ntu)
        parcel.writeString(nid)
    }

    /**
     * Leaves out ntu and nid, so two labels that print alike may still be unequal.
     */
    override fun toString(): String {
        return "BookLabel(tag_id=$tag_id, class_id=$class_id, name=$name)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookLabel) return false

        if (tag_id != other.tag_id) return false
        if (class_id != other.class_id) return false
        if (name != other.name) return false
        if (ntu != other.ntu) return false
        if (nid != other.nid) return false

        return true
    }

    /**
     * Combines the same five fields that equals compares, keeping equal labels at equal hash
     * codes.
     */
    override fun hashCode(): Int {
        var result = tag_id
        result = 31 * result + class_id
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (ntu?.hashCode() ?: 0)
        result = 31 * result + (nid?.hashCode() ?: 0)
        return result
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<BookLabel> = BookLabelCreator()
    }

    class BookLabelCreator : Parcelable.Creator<BookLabel> {
        override fun createFromParcel(parcel: Parcel): BookLabel {
            return BookLabel(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString())
        }

        override fun newArray(size: Int): Array<BookLabel?> {
            return arrayOfNulls(size)
        }
    }
}
