/*
 * Holds a book's coin balance, chapter prices, unlock mode, discount rates and chapter range
 * lists, filled by Gson through the SerializedName keys and passed between Android components as a
 * Parcelable. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order:
 * eight ints with the mode string third, then four string lists, then two floats. The three range
 * getters parse the string lists into UnlockRange objects. The white list yields free ranges, and
 * the text and audio chapter lists yield paid ranges.
 */
package com.daltedex.literaturemodule.coin.bean

import android.os.Parcel
import android.os.Parcelable
import com.daltedex.literaturemodule.commercial.model.UnlockRange
import com.google.gson.annotations.SerializedName

data class BookPurchaseInfo(
        @SerializedName("book_coin") var coinBalance: Int = 0,
        @SerializedName("chapter_cost") var chapterCost: Int = 42,
        @SerializedName("unlock_mod") var unlockMode: String = "basic",
        @SerializedName("start_unlock_index") var startUnlockIndex: Int = 6,
        @SerializedName("chapter_cost_continue") var chapterCostContinue: Int = 42,
        @SerializedName("chapter_cost_original") var chapterCostOriginal: Int = 84,
        @SerializedName("has_buy") var hasBuy: Int = 0,
        @SerializedName("has_unlock") var hasUnlock: Int = 0,
        @SerializedName("chapter_range") var chapterRange: List<String>?,
        @SerializedName("audio_chapter_range") var audioChapterRange: List<String>?,
        @SerializedName("first_buy_bids") var firstBuyBids: List<String>?,
        @SerializedName("chapters_white_list") var chapterWhiteList: List<String>?,
        @SerializedName("user_rate_d") var userRateD: Float = 1.0f,
        @SerializedName("audio_rate") var audioRateD: Float = 1.1f,
) : Parcelable {

    /**
     * A Parcel is read by position, not by name, so the order here is the format. Reordering or
     * adding a field on only one side shifts every later value read by createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(coinBalance)
        parcel.writeInt(chapterCost)
        parcel.writeString(unlockMode)
        parcel.writeInt(startUnlockIndex)
        parcel.writeInt(chapterCostContinue)
        parcel.writeInt(chapterCostOriginal)
        parcel.writeInt(hasBuy)
        parcel.writeInt(hasUnlock)
        // A null list is written as a null marker, and createStringArrayList reads it back as
        // null, so a missing list stays null after the round trip.
        parcel.writeStringList(chapterRange)
        parcel.writeStringList(audioChapterRange)
        parcel.writeStringList(firstBuyBids)
        parcel.writeStringList(chapterWhiteList)
        parcel.writeFloat(userRateD)
        parcel.writeFloat(audioRateD)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Splits each white list entry on a hyphen. For example, "3-7" becomes UnlockRange(3, 7) and
     * "5" becomes UnlockRange(5, 5). Entries with more than two parts, such as "1-2-3", are
     * dropped, and so are entries with a part that is not a positive integer. A null list gives an
     * empty result, and begin is not compared with end.
     */
    fun getFreeRanges(): MutableList<UnlockRange> {
        val result = mutableListOf<UnlockRange>()
        chapterWhiteList?.forEach {
            val range = it.split("-")
            when (range.size) {
                2 -> {
                    // The -1 fallback makes a non-numeric part fail the positive check. For
                    // example, "a-4" gives begin -1 and is skipped, and "0-4" is skipped as well.
                    val begin = range.getOrNull(0)?.toIntOrNull() ?: -1
                    val end = range.getOrNull(1)?.toIntOrNull() ?: -1
                    if (begin > 0 && end > 0) {
                        result.add(UnlockRange(begin, end))
                    }
                }
                1 -> {
                    val value = range.getOrNull(0)?.toIntOrNull() ?: -1
                    if (value > 0) {
                        result.add(UnlockRange(value, value))
                    }
                }
            }
        }

        return result
    }

    /**
     * 要付费的解锁范围
     */
    fun getUnlockRanges(): MutableList<UnlockRange> {
        val result = mutableListOf<UnlockRange>()
        chapterRange?.forEach {
            // Splits on an underscore, so "10_20" becomes UnlockRange(10, 20). A hyphenated
            // "10-20" stays a single part, fails toIntOrNull and is skipped.
            val range = it.split("_")
            when (range.size) {
                2 -> {
                    val begin = range.getOrNull(0)?.toIntOrNull() ?: -1
                    val end = range.getOrNull(1)?.toIntOrNull() ?: -1
                    if (begin > 0 && end > 0) {
                        result.add(UnlockRange(begin, end))
                    }
                }
                1 -> {
                    val value = range.getOrNull(0)?.toIntOrNull() ?: -1
                    if (value > 0) {
                        result.add(UnlockRange(value, value))
                    }
                }
            }
        }

        return result
    }

    /**
     * 要付费的解锁范围
     */
    fun getAudioUnlockRanges(): MutableList<UnlockRange> {
        val result = mutableListOf<UnlockRange>()
        audioChapterRange?.forEach {
            val range = it.split("_")
            when (range.size) {
                2 -> {
                    val begin = range.getOrNull(0)?.toIntOrNull() ?: -1
                    val end = range.getOrNull(1)?.toIntOrNull() ?: -1
                    if (begin > 0 && end > 0) {
                        result.add(UnlockRange(begin, end))
                    }
                }
                1 -> {
                    val value = range.getOrNull(0)?.toIntOrNull() ?: -1
                    if (value > 0) {
                        result.add(UnlockRange(value, value))
                    }
                }
            }
        }

        return result
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable loading
     * looks up.
     */
    companion object CREATOR : Parcelable.Creator<BookPurchaseInfo> {
        override fun createFromParcel(parcel: Parcel): BookPurchaseInfo {
            // Values are passed positionally in constructor order and must follow the order used
            // by writeToParcel.
            return BookPurchaseInfo(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.createStringArrayList(),
                    parcel.readFloat(),
                    parcel.readFloat())
        }

        override fun newArray(size: Int): Array<BookPurchaseInfo?> {
            return arrayOfNulls(size)
        }
    }
}
