/*
 * Gson model wrapping the books list of SearchSelectBean entries, which stays null when the key is
 * absent.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.google.gson.annotations.SerializedName

data class StoreSearchSelectResponse(

        @SerializedName("books")
        var books: List<SearchSelectBean>? = null
)
