/*
 * Holds one reading-progress record for Gson. SerializedName fixes each JSON key, so renaming
 * properties keeps the wire format, and only recordNtusrc may be null.
 */
package com.daltedex.literaturemodule.book.read

import com.google.gson.annotations.SerializedName

data class RecordUpload(
    @SerializedName("bookId") val bookId: Long,
    @SerializedName("lastReadChapterId") val lastReadChapterId: Long,
    @SerializedName("lastReadChapterTitle") val lastReadChapterTitle: String,
    @SerializedName("readWordLen") val readWordLen: Int,
    @SerializedName("recordNtusrc") val recordNtusrc: String?,
    @SerializedName("auto_shelf") val autoShelfed: Boolean
)
