/*
 * Wraps the book sent under JSON key book_info; it is the item type SearchRecommendAdapter binds.
 */
package com.daltedex.literaturemodule.search.bean

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

class SearchBookBean {

    @SerializedName("book_info")
    var book: Book? = null

    /**
     * Two beans are equal when their books are equal, including when both are null. hashCode
     * follows the same rule.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else {
            other is SearchBookBean && this.book == other.book
        }
    }

    override fun hashCode(): Int {
        return this.book?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SearchBookBean(book=$book)"
    }
}
