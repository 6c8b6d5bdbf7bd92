package com.daltedex.literaturemodule.data.net.module.hottag

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

/**
 * The server's answer for the books of one hot tag.
 */
class HotTagResult {
    @SerializedName("books")
    var allBooksInfo: ArrayList<Book> = ArrayList()
}
