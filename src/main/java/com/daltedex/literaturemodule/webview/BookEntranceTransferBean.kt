/*
 * Bundles the parameters passed when opening a book entry, so they can travel through Java
 * serialization or as a Parcelable. writeToParcel lays the eleven fields out in constructor order.
 * The nested creator rebuilds the object by reading them back in exactly that order. Because the
 * format has no field names, the write sequence and the read sequence must change together.
 */
package com.daltedex.literaturemodule.webview

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

/**
 *
 * 书籍入口跳转时传递的参数
 *
 */
class BookEntranceTransferBean(
    var bookId: Long,
    /** 书名 */
    var bookName: String? = "",
    //注入唯一标识id
    var ntu: String? = "",
    //推荐uuid
    var sid: String? = "",
    //是否推广
    var isCrs: Int? = 0,
    //书籍卡uuid
    var nid: String? = "",
    //是否自动添加到书架
    var isAutoAddShelf: Boolean? = false,
    //来源
    var from: String? = "",
    //默认是1
    var index: Int = 1,
    var cpkg: String? = "",
    //书目首次开始的章节ID
    var chapter: Long = 0L
) : Serializable, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bookId)
        parcel.writeString(bookName)
        parcel.writeString(ntu)
        parcel.writeString(sid)
        // A nullable Int is written as a presence flag followed by the value. For example, isCrs =
        // 5 writes 1 then 5, while null writes a single 0 and no value. The Elvis fallback only
        // satisfies the compiler and never takes effect.
        if (isCrs != null) {
            parcel.writeInt(1)
            parcel.writeInt(isCrs ?: 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(nid)
        // The same flag scheme is used for the nullable Boolean. true writes 1 then 1, false
        // writes 1 then 0, and null writes just 0.
        if (isAutoAddShelf != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isAutoAddShelf == true) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(from)
        parcel.writeInt(index)
        parcel.writeString(cpkg)
        parcel.writeLong(chapter)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookEntranceTransferBean> = BookEntranceTransferBeanCreator()
    }

    class BookEntranceTransferBeanCreator : Parcelable.Creator<BookEntranceTransferBean> {
        override fun createFromParcel(parcel: Parcel): BookEntranceTransferBean {
            // The arguments are evaluated top to bottom, which matches the write order. Each flag
            // read decides whether a value read follows, so a null isCrs consumes one int and a
            // set isCrs consumes two. Any mismatch here shifts every later field.
            val bookEntranceTransferBean = BookEntranceTransferBean(
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readLong()
            )
            return bookEntranceTransferBean
        }

        override fun newArray(size: Int): Array<BookEntranceTransferBean?> {
            return arrayOfNulls(size)
        }
    }
}
