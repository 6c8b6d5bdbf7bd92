/*
 * Models a search response that nests itself: tag_rcd and no_result_rcd each hold another
 * SearchResult of the same shape. equals, hashCode and toString walk those nested results, so
 * their cost grows with how deep the JSON nests.
 */
package com.daltedex.literaturemodule.search.bean

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SearchResult {

    @SerializedName("ntu")
    var ntu: String? = null

    @SerializedName("books")
    var books: ArrayList<Book>? = null

    /**
     * Stays null when the key is absent, and equals treats null as different from false.
     */
    @SerializedName("is_koc_search")
    var isKocSearch: Boolean? = null

    /**
     * A nested result may itself carry tagRecs or emptyRecs.
     */
    @SerializedName("tag_rcd")
    var tagRecs: SearchResult? = null

    @SerializedName("no_result_rcd")
    var emptyRecs: SearchResult? = null

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            other is SearchResult && this.ntu == other.ntu && this.books == other.books && this.isKocSearch == other.isKocSearch
                    && this.tagRecs == other.tagRecs && this.emptyRecs == other.emptyRecs
        }
    }

    /**
     * Hashes ntu, books, isKocSearch, tagRecs and emptyRecs in that order. Nested results
     * contribute their own hashCode, and null contributes 0.
     */
    override fun hashCode(): Int {
        var result = this.ntu?.hashCode() ?: 0
        result = 31 * result + (this.books?.hashCode() ?: 0)
        result = 31 * result + (this.isKocSearch?.hashCode() ?: 0)
        result = 31 * result + (this.tagRecs?.hashCode() ?: 0)
        result = 31 * result + (this.emptyRecs?.hashCode() ?: 0)

        return result
    }

    override fun toString(): String {
        return "SearchResult(ntu=$ntu, books=$books, isKocSearch=$isKocSearch, tagRecs=$tagRecs, emptyRecs=$emptyRecs)"
    }

}
