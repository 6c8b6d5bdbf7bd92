/*
 * Gson model of one ranking inside a module. The keys name, books and ntu come from JSON. isRecord
 * and isSelected have no annotation, so Gson matches them by field name, and when absent they keep
 * false.
 */
package com.daltedex.literaturemodule.book.store.flow.model2

import com.daltedex.literaturemodule.data.db.entity.Book
import com.google.gson.annotations.SerializedName

data class FlowRankItem(
        @SerializedName("name")
        var rankName: String? = null,
        @SerializedName("books")
        var books: ArrayList<Book>? = null,
        @SerializedName("ntu")
        var ntu: String? = null,
        var isRecord: Boolean? = false,
        var isSelected: Boolean = false) {
    override fun toString(): String {
        return "FlowRankItem(rankName=$rankName, books=$books, ntu=$ntu, isRecord=$isRecord, isSelected=$isSelected)"
    }
}
