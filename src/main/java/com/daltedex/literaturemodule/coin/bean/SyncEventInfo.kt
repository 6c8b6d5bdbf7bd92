/*
 * Gson-serialized pair of an event name and a book id; both properties are private, so the values
 * are fixed when it is constructed, and equality and hashing use both fields.
 */
package com.daltedex.literaturemodule.coin.bean

import com.google.gson.annotations.SerializedName

class SyncEventInfo(
    @SerializedName("event_name")
    private val eventName: String,
    @SerializedName("book_id")
    private var bookId: Int
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SyncEventInfo) return false

        if (eventName != other.eventName) return false
        if (bookId != other.bookId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventName.hashCode()
        // Mixes the name's hash with the id: the name hash times 31, plus bookId.
        result = 31 * result + bookId
        return result
    }

    override fun toString(): String {
        return "SyncEventInfo(eventName=$eventName, bookId=$bookId)"
    }
}
