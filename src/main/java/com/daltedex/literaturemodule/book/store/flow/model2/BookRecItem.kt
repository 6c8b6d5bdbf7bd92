/*
 * Gson model of a book recommendation block. The JSON keys title, books and ntu map to nullable
 * fields, and any key that is missing leaves its field null.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class BookRecItem(
        @SerializedName("title")
        var title: String? = null,
        @SerializedName("books")
        var books: ArrayList<Book>? = null,
        @SerializedName("ntu")
        var ntu: String? = null) {
    override fun toString(): String {
        return "BookRecItem(title=$title, books=$books, ntu=$ntu)"
    }
}
