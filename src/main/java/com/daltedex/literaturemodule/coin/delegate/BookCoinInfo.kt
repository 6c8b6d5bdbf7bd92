/*
 * Holds a reader's coin balance, auto-unlock settings, per-chapter and per-episode costs, and
 * unlock state for a book and its short episodes. Gson fills each field from the short JSON key in
 * its annotation. The Parcelable methods let the object pass between Android components through a
 * Parcel. writeToParcel and ParcelCreator must handle the fields in the same order, or values land
 * in the wrong fields.
 */
package com.daltedex.literaturemodule.coin.delegate

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so a key missing from JSON keeps that default, such
 * as a cost of 42 per chapter or 84 per episode.
 */
data class BookCoinInfo(

        // 剩余金币数
        @SerializedName("a")
        var balance: Int = 0,

        // 自动购买配置
        @SerializedName("b")
        var autoUnlock: Boolean = true,

        // 首章消耗
        @SerializedName("c")
        var firstChapterCost: Int = 42,

        // 普通章节消耗
        @SerializedName("d")
        var chapterCost: Int = 42,

        // 是否购买
        @SerializedName("e")
        var isPurchased: Boolean = false,

        // 当前绑定章节是否已解锁
        @SerializedName("f")
        var isUnlocked: Boolean = false,

        // 消耗状态，为空时按是否购买取默认值
        @SerializedName("i")
        var consumeStatus: String = "",

        // 消耗次数
        @SerializedName("j")
        var consumeUnlockTimes: Int = 0,

        @SerializedName("k")
        var userRateD: Float = 1f,

        @SerializedName("l")
        var orderNum: Int = 0,

        @SerializedName("m")
        var audioRateD: Float = 1.1f,

        // 自动购买配置
        @SerializedName("sb")
        var shortAutoUnlock: Boolean = true,

        // 首集消耗
        @SerializedName("sc")
        var firstEpisodeCost: Int = 84,

        // 普通剧集消耗
        @SerializedName("sd")
        var episodeCost: Int = 84,

        @SerializedName("sm")
        var episodeCostOriginal: Int = 84,

        @SerializedName("sf")
        var isShortUnlocked: Boolean = false

) : Parcelable {

    /**
     * A blank consumeStatus gets a value from isPurchased, so true gives "to_valid" and false
     * gives "invalid". A non-empty value is left unchanged.
     */
    init {
        if (consumeStatus == "") {
            consumeStatus = if (isPurchased) "to_valid" else "invalid"
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, with each Boolean stored as 1 or 0. Adding,
     * removing or reordering a field means changing createFromParcel the same way.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(balance)
        parcel.writeInt(if (autoUnlock) 1 else 0)
        parcel.writeInt(firstChapterCost)
        parcel.writeInt(chapterCost)
        parcel.writeInt(if (isPurchased) 1 else 0)
        parcel.writeInt(if (isUnlocked) 1 else 0)
        parcel.writeString(consumeStatus)
        parcel.writeInt(consumeUnlockTimes)
        parcel.writeFloat(userRateD)
        parcel.writeInt(orderNum)
        parcel.writeFloat(audioRateD)
        parcel.writeInt(if (shortAutoUnlock) 1 else 0)
        parcel.writeInt(firstEpisodeCost)
        parcel.writeInt(episodeCost)
        parcel.writeInt(episodeCostOriginal)
        parcel.writeInt(if (isShortUnlocked) 1 else 0)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BookCoinInfo> = ParcelCreator()
    }


    class ParcelCreator : Parcelable.Creator<BookCoinInfo> {

        /**
         * Arguments are passed by position in the same order writeToParcel used, and any nonzero
         * int reads as true. The !! makes this throw if a null string was written.
         */
        override fun createFromParcel(source: Parcel): BookCoinInfo {
            return BookCoinInfo(
                    source.readInt(),  // balance
                    source.readInt() != 0, // autoUnlock
                    source.readInt(),  // firstChapterCost
                    source.readInt(),  // chapterCost
                    source.readInt() != 0, //  isPurchased
                    source.readInt() != 0, // isUnlocked
                    source.readString()!!, // consumeStatus
                    source.readInt(),  // consumeUnlockTimes
                    source.readFloat(), // userRateD
                    source.readInt(),  // orderNum
                    source.readFloat(), // audioRateD
                    source.readInt() != 0, // shortAutoUnlock
                    source.readInt(),  // firstEpisodeCost
                    source.readInt(),  // episodeCost
                    source.readInt(), // episodeCostOriginal
                    source.readInt() != 0, // isShortUnlocked
            )
        }

        /**
         * Returns an array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<BookCoinInfo?> {
            return arrayOfNulls(size)
        }

    }

}
