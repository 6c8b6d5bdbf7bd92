/*
 * A store banner record, built on NtuModelBean, that can travel between Android components inside
 * a Parcel. writeToParcel stores the fields in a fixed sequence, and the Parcel constructor reads
 * them back by position in that same sequence. CREATOR hands each incoming Parcel to that
 * constructor to rebuild the banner.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

import com.daltedex.literaturemodule.global.NtuModelBean

data class Banner(val book_id: Int, val book_list_id : Int, val book_name: String?, val channel: String?, val desc: String?,
                  val image_height: Int, val image_url: String?, val image_width: Int, val index: Int,
                  val order: Int, val short_url: String?, val show_status: Int, val show_to_ad_user_status: Int,
                  val title: String?, val type: Int, val protocol: String?, val target: String?,
                  val is_crs: Int?) : NtuModelBean(), Parcelable {
    /**
     * Parcel slots carry no field names, so this read order must match writeToParcel exactly. If
     * it does not, values land in the wrong properties or the read fails.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readInt(),
            source.readString(),
            source.readInt(),
            source.readString(),
            source.readString(),
            source.readValue(Int::class.java.classLoader) as Int?
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(book_id)
        writeInt(book_list_id)
        writeString(book_name)
        writeString(channel)
        writeString(desc)
        writeInt(image_height)
        writeString(image_url)
        writeInt(image_width)
        writeInt(index)
        writeInt(order)
        writeString(short_url)
        writeInt(show_status)
        writeInt(show_to_ad_user_status)
        writeString(title)
        writeInt(type)
        writeString(protocol)
        writeString(target)
        // is_crs is a nullable Int, so writeValue is used instead of writeInt. It records a type
        // marker, which lets a null pass through to the readValue call in the constructor.
        writeValue(is_crs)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Banner> = object : Parcelable.Creator<Banner> {
            override fun createFromParcel(source: Parcel): Banner {
                return Banner(source)
            }

            override fun newArray(size: Int): Array<Banner?> {
                return arrayOfNulls(size)
            }
        }
    }
}
