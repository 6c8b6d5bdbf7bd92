/*
 * Models a recommendation-flow response from JSON: a title, an ntu string, and a list of
 * SearchBookBean entries.
 */
package com.daltedex.literaturemodule.search.bean

import com.google.gson.annotations.SerializedName

class SearchFlowResult {

    @SerializedName("adv_book_title")
    var advTitle: String? = null

    @SerializedName("ntu")
    var ntu: String? = null

    @SerializedName("rec_books")
    var books: List<SearchBookBean>? = null

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            // Equality compares all three fields. The list comparison delegates to each
            // SearchBookBean, which compares only its book.
            other is SearchFlowResult && this.advTitle == other.advTitle && this.ntu == other.ntu && this.books == other.books
        }
    }

    override fun hashCode(): Int {
        // Null fields add 0 and each step multiplies by 31. The fields match those equals
        // compares, so equal objects hash alike.
        var result = this.advTitle?.hashCode() ?: 0
        result = 31 * result + (this.ntu?.hashCode() ?: 0)
        result = 31 * result + (this.books?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SearchFlowResult(advTitle=$advTitle, ntu=$ntu, books=$books)"
    }

}
