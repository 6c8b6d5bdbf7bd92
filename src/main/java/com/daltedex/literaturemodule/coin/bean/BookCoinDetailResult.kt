/*
 * Holds the coin records list that Gson fills from the "records" key; the private setter leaves it
 * read-only to other code, and equality depends on that list alone.
 */
package com.daltedex.literaturemodule.coin.bean

import com.google.gson.annotations.SerializedName

//读币记录
class BookCoinDetailResult {
    @SerializedName("records")
    var records: ArrayList<BookCoinDetail>? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BookCoinDetailResult) return false

        return records == other.records
    }

    override fun hashCode(): Int {
        // A null list hashes to 0, which stays consistent with equals treating two null lists as
        // equal.
        return records?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "BookCoinDetailResult(rCoinsList=$records)"
    }


}
