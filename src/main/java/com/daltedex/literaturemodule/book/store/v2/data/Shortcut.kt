/*
 * Holds one shortcut entry and turns it into an Android Parcel, with ShortcutCreator building it
 * back. writeToParcel and createFromParcel must follow the same order: six strings with one int in
 * third place. Reordering either side would shift every field after it.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable

data class Shortcut(
        val tag_id: String? = null,
        val title: String? = null,
        val type: Int = 0,
        val image: String? = null,
        val protocol: String? = null,
        var ranking_update_time: String? = null,
        val animation: String? = null): Parcelable {

    override fun describeContents() = 0
    /**
     * Nullable strings go through writeString as they are, so a null field reads back as null from
     * readString.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(tag_id)
        dest.writeString(title)
        dest.writeInt(type)
        dest.writeString(image)
        dest.writeString(protocol)
        dest.writeString(ranking_update_time)
        dest.writeString(animation)
    }

    companion object {
        @JvmField
        val CREATOR = ShortcutCreator()
    }

    class ShortcutCreator : Parcelable.Creator<Shortcut> {
        override fun newArray(size: Int) = arrayOfNulls<Shortcut?>(size)

        override fun createFromParcel(source: Parcel) = Shortcut(
                source.readString(), source.readString()
                , source.readInt(), source.readString()
                , source.readString(), source.readString()
                , source.readString())
    }
}
