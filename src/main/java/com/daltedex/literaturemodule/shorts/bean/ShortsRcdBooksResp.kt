/*
 * Gson-mapped response with an ntu string and a Book list, each null when absent.
 */
package com.daltedex.literaturemodule.shorts.bean

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class ShortsRcdBooksResp(
        @SerializedName("ntu") val ntu: String? = null,
        @SerializedName("books") val books: List<Book>? = null
)
