/*
 * Gson-mapped reply to a category request, with a nullable list of Book entities and an ntu string
 * that defaults to empty.
 */
package com.daltedex.literaturemodule.book.category.activate

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class BookCategoryResponse(
        @SerializedName("books")
        var books: List<Book>? = null,
        @SerializedName("ntu")
        var ntu: String? = ""
)
