/*
 * Holds a ranking result: an nid and a list of BookInfo groups. Each group carries a description,
 * an ntu title, an ntu value and its books, all read from JSON by Gson names. Both classes parcel
 * only a single int marker and none of their fields. Reading that marker gives back a new empty
 * instance, or null when the marker is 0.
 */
package com.daltedex.literaturemodule.book.store.v2.data

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class NewRankResultBean : Parcelable{

    var nid:String? = null
    var books: List<BookInfo>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Only the marker 1 is written, which CREATOR reads back; nid and books are not written,
        // so an instance rebuilt from a parcel has both null.
        dest.writeInt(1)
    }




    class BookInfo : Parcelable{
        @SerializedName("description")
        var description:String? = null
            /**
             * The setter is private, so outside code can only read description; Gson fills the
             * field by reflection.
             */
            private set
        @SerializedName("ntu_title")
        var ntuTitle:String? = null
        @SerializedName("ntu")
        var ntu:String? = null
        @SerializedName("book_info")
        var bookList: List<Book>? = null

        override fun describeContents(): Int {
            return 0
        }

        /**
         * As with the outer class, only the marker is written; the rebuilt BookInfo has all four
         * fields null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        companion object {
            @JvmField
            val CREATOR : Parcelable.Creator<BookInfo> = object : Parcelable.Creator<BookInfo>{
                override fun createFromParcel(source: Parcel): BookInfo? {
                    // A nonzero marker yields a fresh BookInfo; 0 yields null.
                    val isBookInfoNotNull = source.readInt()
                    return if (isBookInfoNotNull!= 0) {
                        BookInfo()
                    } else {
                        null
                    }
                }

                override fun newArray(size: Int) = arrayOfNulls<BookInfo>(size)

            }
        }
    }

    companion object {
        @JvmField
        val CREATOR : Parcelable.Creator<NewRankResultBean> = object : Parcelable.Creator<NewRankResultBean>{
            override fun createFromParcel(source: Parcel): NewRankResultBean? {
                // The outer reader uses the same rule: a nonzero marker gives an empty
                // NewRankResultBean, and 0 gives null.
                val isResultNotNull = source.readInt()
                return if (isResultNotNull!= 0) {
                    NewRankResultBean()
                } else {
                    null
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<NewRankResultBean>(size)

        }
    }

}
