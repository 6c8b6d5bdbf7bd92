/*
 * Models a suggestion response: an ntu string from book_ntu and the candidate list. It is compared
 * and hashed field by field.
 */
package com.daltedex.literaturemodule.search.bean

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

class SearchPredictResult {

    @SerializedName("book_ntu")
    var ntu: String? = null

    @SerializedName("candidates")
    var candidates: ArrayList<SearchPredictBean>? = null

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            // The candidates lists compare element by element through SearchPredictBean.equals, so
            // their order matters.
            other is SearchPredictResult && this.ntu == other.ntu && this.candidates == other.candidates
        }
    }

    override fun hashCode(): Int {
        // A null ntu or null list adds 0, keeping hashCode consistent with equals.
        var result = this.ntu?.hashCode() ?: 0
        result = 31 * result + (this.candidates?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SearchPredictResult(ntu=$ntu, candidates=$candidates)"
    }

}
