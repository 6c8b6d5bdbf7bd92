/*
 * Gson model for one search result, mapping JSON title to bookTitle, book_id to bookId and
 * is_with_hot_tag to isTitleHotTag.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class SearchSelectBean(
        @SerializedName("title")
        val bookTitle: String?,

        @SerializedName("book_id")
        val bookId: Long = 0L,

        @SerializedName("is_with_hot_tag")
        var isTitleHotTag: Boolean = false
)
