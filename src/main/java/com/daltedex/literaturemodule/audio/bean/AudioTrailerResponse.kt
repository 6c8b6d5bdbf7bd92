/*
 * Holds the audio trailer response: an ntu string and a nullable, mutable list of books, mapped by
 * Gson.
 */
package com.daltedex.literaturemodule.audio.bean

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class AudioTrailerResponse(
    @SerializedName("ntu")
    var ntu: String? = "",
    @SerializedName("books")
    var books: MutableList<Book>? = null
)
