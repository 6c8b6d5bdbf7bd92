/*
 * Gson model for one book's update state as sent by the server. Flags such as auto-download,
 * off-shelf reading and exclusivity arrive as Int values rather than booleans, and richer detail
 * is nested as a BookExtraDetail. Both the regular and the newest chapter number are kept, so a
 * caller can compare them.
 */
package com.daltedex.literaturemodule.data.net.module.book

import com.daltedex.literaturemodule.data.db.entity.BookExtraDetail
import com.google.gson.annotations.SerializedName

/**
 * Title, cover, classification name and latest update time have no defaults, so Kotlin callers
 * must pass them; the nullable chapter counts default to 0.
 */
data class BookUpdateItem(
    @SerializedName("bookId")
    /**
     * book id
     */
    var bookId:Long = 0,


    @SerializedName("bookShowStatusV2")
    var bookShowStatus: String? = null,

    @SerializedName("bookLatestUpdateTime")
    var bookLatestUpdateTime: String?,

    @SerializedName("week_update_words_num")
    /**
     * 周更新字数
     */
    var weekUpdateWordsNum:Int = 0,

    @SerializedName("bookTitle")
    var bookTitle: String?,

    @SerializedName("bookCoverImage")
    /**
     * 封面url
     */
    var bookCoverImage:String?,

    @SerializedName("copyright_owner")
    /**
     * 版权信息
     */
    var copyrightOwner:String?=null,

    @SerializedName("bookBClassificationName")
    var bookBClassificationName:String?,

    @SerializedName("crazy_rating")
    /**
     * 评分
     */
    var crazyRating:String?=null,

    @SerializedName("is_exclusive_none")
    /**
     * 是否独家
     */
    var exclusiveNone:Int=0,

    @SerializedName("details")
    var details:BookExtraDetail?=null,

    @SerializedName("bookChapterNumber")
    var bookChapterNumber: Int? = 0,

    @SerializedName("bookChapterNumberNewest")
    var bookChapterNumberNewest: Int? =0,

    @SerializedName("is_auto_download")
    var autoDownload:Int = 0,

    @SerializedName("is_off_shelf_read")
    var offShelfRead: Int = 0

    ) {
    /**
     * Readable dump for logs; some labels differ from the property names, e.g. crazyRating prints
     * as rating and exclusiveNone as isExclusive.
     */
    override fun toString(): String {
        // The nested details value is printed through its own toString.
        return "UpdateInfo(" +
                "bookId=$bookId, " +
                "bookShowStatus=$bookShowStatus, " +
                "bookLatestUpdateTime=$bookLatestUpdateTime, " +
                "weekUpdateWordsNum=$weekUpdateWordsNum, " +
                "bookTitle=$bookTitle, " +
                "bookCoverImage=$bookCoverImage, " +
                "copyrightOwner=$copyrightOwner, " +
                "bookBClassificationName=$bookBClassificationName, " +
                "rating=$crazyRating, " +
                "isExclusive=$exclusiveNone, " +
                "details=$details, " +
                "bookChapterNumber=$bookChapterNumber, " +
                "bookChapterNumberNewest=$bookChapterNumberNewest, " +
                "isAutoDownload=$autoDownload, " +
                "isOffShelfRead=$offShelfRead)"
    }
}
