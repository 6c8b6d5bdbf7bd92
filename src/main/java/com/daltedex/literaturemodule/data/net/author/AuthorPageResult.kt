/*
 * Author page response that pairs the author's profile with their books and an ntu string; profile
 * and books may be null.
 */
package com.daltedex.literaturemodule.data.net.author

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class AuthorPageResult(
    @SerializedName("author_info")
    var authorInfo: AuthorInfo? = null,
    @SerializedName("books")
    var books: List<Book>? = null,
    @SerializedName("ntu")
    var ntu:String = ""
)
