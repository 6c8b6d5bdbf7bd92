/*
 * Describes one search-suggestion candidate from JSON and converts it into a Book. The action
 * string becomes the book's source, and isBookDetail tests it for the value book_detail. toBook
 * also copies text and highlight into the book's title fields.
 */
package com.daltedex.literaturemodule.search.bean

import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class SearchPredictBean {

    @SerializedName("candidate_action")
    var action: String? = null

    @SerializedName("candidate_text")
    var text: String? = null

    @SerializedName("candidate_highlight")
    var highlight: String? = null

    @SerializedName("book_id")
    var bookId = 0L

    /**
     * This field has no SerializedName, yet equals and hashCode include it. Two candidates with
     * the same JSON fields but different models are therefore unequal.
     */
    var ntuModel: NtuModel? = null

    /**
     * action becomes the book's source. A null ntuModel is replaced by
     * NtuModelBuilder.createEmpty(). bookId stays 0 when it is absent.
     */
    fun toBook(): Book {
        return Book().apply {
            this.source = action
            this.bookId = this@SearchPredictBean.bookId
            this.ntuModel = this@SearchPredictBean.ntuModel ?: NtuModelBuilder.createEmpty()
            this.bookTitle = text
            this.highlightTitle = highlight
        }
    }

    /**
     * Exact, case-sensitive match; a null action returns false.
     */
    fun isBookDetail(): Boolean {
        return action == "book_detail"
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            // All five fields must match, so a bookId of 0 versus 12 makes otherwise equal
            // candidates differ.
            return other is SearchPredictBean && action == other.action && text == other.text
                && highlight == other.highlight && bookId == other.bookId && ntuModel == other.ntuModel
        }
    }

    /**
     * Hashes in the same field order as equals, using the 31-multiplier chain; bookId contributes
     * Long.hashCode.
     */
    override fun hashCode(): Int {
        var result = action?.hashCode() ?: 0
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (highlight?.hashCode() ?: 0)
        result = 31 * result + bookId.hashCode()
        result = 31 * result + (ntuModel?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SearchPredictBean(action=$action, text=$text, highlight=$highlight, bookId=$bookId, ntuModel=$ntuModel)"
    }
}
