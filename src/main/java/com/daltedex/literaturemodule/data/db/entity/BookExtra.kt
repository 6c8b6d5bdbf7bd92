/*
 * BookExtra holds extra metadata for a book and handles two ways of encoding it. As an ObjectBox
 * PropertyConverter, it stores the whole object as one JSON string through Gson. As a Parcelable,
 * it writes and reads fields one by one. writeToParcel and the CREATOR must keep the same field
 * order. The nested details field is encoded through BookExtraDetail's own Parcelable code, and
 * JSON reading uses BookExtraTypeToken.
 */
package com.daltedex.literaturemodule.data.db.entity

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.book.store.v2.data.BookTag
import com.google.gson.Gson
import io.objectbox.converter.PropertyConverter

data class BookExtra(
        var ntuSrc: String? = "",
        var rating: String? = "",
        var weekUpdateWordsNum: Int = 0,
        var freeDownloadList: List<Int>? = null,
        var bookTags: List<BookTag>? = null,
        var subGenres: List<String>? = null,
        var labels: List<String>? = null,
        var popularity: Int = 0,

        /** 是否是独家作品 */
        var isExclusive: Int = 0,
        var authorId: String? = null,
        var autoShelfed: Boolean = false,
        var details: BookExtraDetail? = null,
        var readLastPage: Boolean = false,
        var cpkg: String? = null,
        var isAutoDownload: Int = 0,
        var addShelfType: Int = 0,
        var enterReadChapterId: Long = 1
) : PropertyConverter<BookExtra, String>, Parcelable {

    /**
     * Fields are passed to the constructor by position in the exact order writeToParcel writes
     * them, so reordering or adding a field on one side alone shifts every later value.
     */
    companion object CREATOR : Parcelable.Creator<BookExtra> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): BookExtra {
            // Each nullable list begins with a presence int. For example, freeDownloadList [3, 7]
            // is read as 1, size 2, 3, 7, while a leading 0 gives null and no size is read after
            // it.
            return BookExtra(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<Int>(size).apply {
                            (0 until size).forEach { _ ->
                                add(parcel.readInt())
                            }
                        }
                    },
                    // Tags are added as read, without a null check
                    if (parcel.readInt() == 0) null else parcel.readInt().let { size ->
                        ArrayList<BookTag?>(size).apply {
                            (0 until size).forEach { _ ->
                                add(parcel.readParcelable(BookExtra::class.java.classLoader))
                            }
                        } as List<BookTag>
                    },
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readInt() != 0,
                    parcel.readParcelable(BookExtra::class.java.classLoader),
                    parcel.readInt() != 0,
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<BookExtra?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The receiver's own fields are ignored and only the argument is serialized. A null argument
     * is stored as an empty string.
     */
    override fun convertToDatabaseValue(bookExtra: BookExtra?): String {
        return bookExtra?.let {
            Gson().toJson(bookExtra)
        } ?: ""
    }

    /**
     * A null column value gives a BookExtra with all constructor defaults, such as
     * enterReadChapterId 1, rather than null.
     */
    override fun convertToEntityProperty(value: String?): BookExtra {
        return value?.let {
            Gson().fromJson<BookExtra>(value, BookExtraTypeToken().type)
        } ?: BookExtra()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(ntuSrc)
        parcel.writeString(rating)
        parcel.writeInt(weekUpdateWordsNum)
        // The layout is a 1 or 0 presence flag, then the size, then each element. createFromParcel
        // undoes it in this order.
        freeDownloadList.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                it.forEach { integer -> parcel.writeInt(integer) }
            } else {
                parcel.writeInt(0)
            }
        }
        bookTags.let {
            if (it != null) {
                parcel.writeInt(1)
                parcel.writeInt(it.size)
                // writeParcelable records each tag's class name so that readParcelable can rebuild
                // it with the class loader.
                it.forEach { tag -> parcel.writeParcelable(tag, flags) }
            } else {
                parcel.writeInt(0)
            }
        }
        // writeStringList marks null, and createStringArrayList on the reading side turns that
        // mark back into null.
        parcel.writeStringList(subGenres)
        parcel.writeStringList(labels)
        parcel.writeInt(popularity)
        parcel.writeInt(isExclusive)
        parcel.writeString(authorId)
        // Booleans go out as 1 or 0 and are read back as "!= 0".
        parcel.writeInt(if (autoShelfed) 1 else 0)
        // details may be null, and writeParcelable writes a null marker that readParcelable turns
        // back into null.
        parcel.writeParcelable(details, flags)
        parcel.writeInt(if (readLastPage) 1 else 0)
        parcel.writeString(cpkg)
        parcel.writeInt(isAutoDownload)
        parcel.writeInt(addShelfType)
        parcel.writeLong(enterReadChapterId)
    }
}
