/*
 * Holds one coin record that Gson fills from the JSON keys named in @SerializedName, and makes it
 * Parcelable by hand. writeToParcel writes the fields in a fixed order, and createFromParcel reads
 * them back in the same order, so both must change together. Each nullable Int, Long or list is
 * preceded by a presence flag of 1 or 0. Strings are written directly because Parcel.writeString
 * accepts null.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class BookCoinDetail(
        @SerializedName("amount") var amount: Int? = 0,
        @SerializedName("coin_type") var coinType: String? = null,
        @SerializedName("date_name") var dateName: String? = null,
        @SerializedName("create_time") var createTime: String? = null,
        @SerializedName("create_time_unix") var createTimeUnix: Long? = null,
        @SerializedName("tag") var coinTag: String? = null,
        @SerializedName("tag_name") var coinTagName: String? = null,
        @SerializedName("book_name") var bookName: String? = null,
        @SerializedName("expire_timestamp") var expireTimestamp: Long,
        @SerializedName("related_book_id") var bookId: Int? = 0,
        @SerializedName("chapter_ids") var purchasedChapterIdList: MutableList<Int>? = null
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BookCoinDetail> {
            override fun createFromParcel(parcel: Parcel): BookCoinDetail {
                return BookCoinDetail(
                        if(parcel.readInt()!=0) parcel.readInt() else null,
                        parcel.readString(),
                        parcel.readString(),
                        parcel.readString(),
                        if (parcel.readInt()!=0) parcel.readLong() else null,
                        parcel.readString(), parcel.readString(), parcel.readString(), parcel.readLong(),
                        if(parcel.readInt()!=0) parcel.readInt() else null,
                        if(parcel.readInt()!=0) parcel.readInt().let { size ->
                            ArrayList<Int>(size).apply {
                                var t = size
                                // The post-decrement runs the body exactly size times; a size of 0
                                // gives an empty list, which is distinct from the null given by a
                                // 0 flag.
                                while (t-- != 0)
                                    add(parcel.readInt())
                            }
                        } else null)
            }

            override fun newArray(size: Int): Array<BookCoinDetail?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Writes a flag of 1 and then the value, or only 0 when amount is null; createFromParcel
        // reads by this pair format.
        amount?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?:run {
            parcel.writeInt(0)
        }

        parcel.writeString(coinType)
        parcel.writeString(dateName)
        parcel.writeString(createTime)
        createTimeUnix?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        }?:run {
            parcel.writeInt(0)
        }

        parcel.writeString(coinTag)
        parcel.writeString(coinTagName)
        parcel.writeString(bookName)
        // No flag is written here because the field cannot be null.
        parcel.writeLong(expireTimestamp)
        bookId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        }?:run {
            parcel.writeInt(0)
        }

        // The size goes before the elements so the reader knows how many ints to read.
        purchasedChapterIdList?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            for (i in it){
                parcel.writeInt(i)
            }
        }?:run {
            parcel.writeInt(0)
        }
    }
}
