/*
 * Request body with a status, book id and lock time, sent under snake_case JSON keys.
 */
package com.daltedex.literaturemodule.data.net.module.book

import com.google.gson.annotations.SerializedName

data class VirtualSerialRequest(
    @SerializedName("status")
    val status:String,
    @SerializedName("book_id")
    val bookId: Long,
    @SerializedName("lock_time")
    val lockTime: Int
)
