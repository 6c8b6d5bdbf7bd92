/*
 * Gson model of one module in the store flow list, the item type that every adapter here binds.
 * Each annotated field reads the JSON key named in its annotation. Every constructor parameter has
 * a default, so Kotlin emits a no-argument constructor and absent keys keep their defaults.
 * nextYouMayLikeTags is transient, so Gson skips it and it stays false unless code sets it.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class FlowModule(
        @SerializedName("module")
        var moduleName: String? = null,
        @SerializedName("title")
        var moduleTitle: String? = null,
        @SerializedName("books")
        var books: ArrayList<Book>? = null,
        @SerializedName("ntu")
        var ntu: String? = null,
        @SerializedName("ongoing_notify")
        var ongoingNotify: OngoingNotifyInfo? = null,
        @SerializedName("module_type")
        var moduleType: String? = null,
        @SerializedName("book_rec")
        var bookRecItem: BookRecItem? = null,
        @SerializedName("ranks")
        var rankItems: ArrayList<FlowRankItem>? = null,
        @Transient
        var nextYouMayLikeTags: Boolean = false
) {
    /**
     * Prints ongoingNotify under the label ongoingNotifyInfo.
     */
    override fun toString(): String {
        return "FlowModule(moduleName=$moduleName, moduleTitle=$moduleTitle, books=$books, ntu=$ntu" +
                ", ongoingNotifyInfo=$ongoingNotify, moduleType=$moduleType, bookRecItem=$bookRecItem, rankItems=$rankItems" +
                ", nextYouMayLikeTags=$nextYouMayLikeTags" +
                ")"
    }
}
