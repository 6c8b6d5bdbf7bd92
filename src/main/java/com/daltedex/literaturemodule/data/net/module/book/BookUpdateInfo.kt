/*
 * Update items from the books key, with an updateCount mapped by its field name.
 */
package com.daltedex.literaturemodule.data.net.module.book

import com.google.gson.annotations.SerializedName

data class BookUpdateInfo (
    @SerializedName("books")
    var books: List<BookUpdateItem>? = null,
    var updateCount: Int = 0
)
