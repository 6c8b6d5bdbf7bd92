/*
 * Gson model for the new-arrivals reply: a nullable list of Book entities and the ntu string,
 * declared nullable.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class StoreNewArrivalsResponse(

        @SerializedName("books")
        var books: List<Book>? = null,

        @SerializedName("ntu")
        var ntu: String? = ""

)
