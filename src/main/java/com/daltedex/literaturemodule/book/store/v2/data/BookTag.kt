/*
 * Describes a book tag with text, an image, cover strings and an origin_gender value, and moves it
 * through a Parcel, with the secondary constructor doing the reading and writeToParcel the
 * writing.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.global.NtuModelBean

data class BookTag(
        val desc: String?,
        val id: Int,
        val image: String?,
        val name: String?,
        val covers: MutableList<String>?,
        val origin_gender: Int
) : NtuModelBean(), Parcelable {
    /**
     * Reads desc, id, image, name, covers and origin_gender in declaration order. Kotlin evaluates
     * the arguments left to right, which is what makes this positional reading work.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.createStringArrayList(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(desc)
        parcel.writeInt(id)
        parcel.writeString(image)
        parcel.writeString(name)
        // A null covers list is written with writeStringList's own null marker and comes back as
        // null from createStringArrayList.
        parcel.writeStringList(covers)
        parcel.writeInt(origin_gender)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "BookTag(id=$id, name=$name, origin_gender=$origin_gender)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookTag) return false

        if (desc != other.desc) return false
        if (id != other.id) return false
        if (image != other.image) return false
        if (name != other.name) return false
        if (covers != other.covers) return false
        if (origin_gender != other.origin_gender) return false

        return true
    }

    /**
     * Hashes exactly the six fields equals compares, so equal tags share a hash code.
     */
    override fun hashCode(): Int {
        var result = desc?.hashCode() ?: 0
        result = 31 * result + id
        result = 31 * result + (image?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + (covers?.hashCode() ?: 0)
        result = 31 * result + origin_gender
        return result
    }

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field on BookTag, as
     * Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<BookTag> {
        override fun createFromParcel(parcel: Parcel): BookTag {
            return BookTag(parcel)
        }

        override fun newArray(size: Int): Array<BookTag?> {
            return arrayOfNulls(size)
        }
    }
}
