/*
 * Carries the arguments for opening the reader: a book and chapter, four flags, an optional
 * NtuModel and a page position. It implements both Serializable and Parcelable, so it can travel
 * either way. The secondary constructors fill omitted values with false, 0L and page 0, and
 * writeToParcel and createFromParcel must keep the same field order.
 */
package com.daltedex.literaturemodule.book.read

import android.os.Parcel
import android.os.Parcelable
import com.cloud.noveltracer.NtuModel
import java.io.Serializable

class BookReadEntrance(
    var bookId: Long,
    var chapterId: Long = 0L,
    var isAutoAddShelf: Boolean = false,
    var isRecommend: Boolean = false,
    var isShelfCrs: Boolean = false,
    var openMenu: Boolean = false,
    var ntuModel: NtuModel?,
    var pagePos: Int = 0//指定页数
) : Serializable, Parcelable {
    /**
     * Each overload fills every omitted flag with false, chapterId with 0L and pagePos with 0. For
     * example, BookReadEntrance(5L, 12L, true, model) opens chapter 12 with isAutoAddShelf on and
     * all other flags off.
     */
    constructor(bookId: Long, ntuModel: NtuModel?) : this(bookId, 0L, false, false, false, false, ntuModel, 0)
    constructor(
        bookId: Long,
        chapterId: Long,
        ntuModel: NtuModel?
    ) : this(bookId, chapterId, false, false, false, false, ntuModel, 0)

    constructor(
        bookId: Long,
        chapterId: Long,
        isAutoAddShelf: Boolean,
        ntuModel: NtuModel?
    ) : this(bookId, chapterId, isAutoAddShelf, false, false, false, ntuModel, 0)

    constructor(
        bookId: Long,
        chapterId: Long,
        isAutoAddShelf: Boolean,
        isRecommend: Boolean,
        ntuModel: NtuModel?
    ) : this(bookId, chapterId, isAutoAddShelf, isRecommend, false, false, ntuModel, 0)

    constructor(
        bookId: Long,
        chapterId: Long,
        isAutoAddShelf: Boolean,
        isRecommend: Boolean,
        isShelfCrs: Boolean,
        ntuModel: NtuModel?
    ) : this(bookId, chapterId, isAutoAddShelf, isRecommend, isShelfCrs, false, ntuModel, 0)

    constructor(
        bookId: Long,
        chapterId: Long,
        isAutoAddShelf: Boolean,
        isRecommend: Boolean,
        isShelfCrs: Boolean,
        openMenu: Boolean,
        ntuModel: NtuModel?
    ) : this(
        bookId,
        chapterId,
        isAutoAddShelf,
        isRecommend,
        isShelfCrs,
        openMenu,
        ntuModel,
        0
    )

    /**
     * Booleans go out as ints 1 or 0. The order bookId, chapterId, the four flags, ntuModel,
     * pagePos must match createFromParcel exactly, or values land in the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeLong(chapterId)
        parcel.writeInt(if (isAutoAddShelf) 1 else 0)
        parcel.writeInt(if (isRecommend) 1 else 0)
        parcel.writeInt(if (isShelfCrs) 1 else 0)
        parcel.writeInt(if (openMenu) 1 else 0)
        parcel.writeParcelable(ntuModel, flags)
        parcel.writeInt(pagePos)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR because Android's Parcelable loading looks up a static field with that name.
     */
    companion object CREATOR : Parcelable.Creator<BookReadEntrance> {
        override fun createFromParcel(parcel: Parcel): BookReadEntrance {
            // Any nonzero int reads back as true, and ntuModel is loaded with this class's class
            // loader, so it comes back null if null was written.
            return BookReadEntrance(
                parcel.readLong(),
                parcel.readLong(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readParcelable(BookReadEntrance::class.java.classLoader),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<BookReadEntrance?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Only bookId, chapterId and isAutoAddShelf appear in the text.
     */
    override fun toString(): String {
        return "BookReadEntrance(bookId=$bookId, chapterId=$chapterId, isAutoAddShelf=$isAutoAddShelf)"
    }


}
