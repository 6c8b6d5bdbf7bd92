/*
 * Counts how many times each book id is added, once in an all-time map and once in a today map,
 * and lists the ids whose count reaches a threshold. addBook raises both counters and removeBook
 * drops the id from both. Parcelling carries no counts, so a recreated task starts with empty
 * maps.
 */
package com.daltedex.library.bean

import android.os.Parcel
import android.os.Parcelable

class WelfareBookTask() : Parcelable {
    var allBooks: MutableMap<Long, Int> = mutableMapOf()
    var todayBooks: MutableMap<Long, Int> = mutableMapOf()

    fun addBook(bookId: Long) {
        allBooks[bookId] = (allBooks[bookId] ?: 0) + 1
        todayBooks[bookId] = (todayBooks[bookId] ?: 0) + 1
    }

    fun removeBook(bookId: Long) {
        allBooks.remove(bookId)
        todayBooks.remove(bookId)
    }

    /**
     * Keeps ids whose count is at least limit. With counts {5: 2, 7: 1} and limit 2 the result is
     * [5]. A limit of 0 or below returns every id, in map order.
     */
    fun getAllBooks(limit: Int): List<Long> {
        val ids = mutableListOf<Long>()
        allBooks.forEach {
            if (it.value >= limit) {
                ids.add(it.key)
            }
        }
        return ids
    }

    fun getTodayBooks(limit: Int): List<Long> {
        val ids = mutableListOf<Long>()
        todayBooks.forEach {
            if (it.value >= limit) {
                ids.add(it.key)
            }
        }
        return ids
    }

    // only a non-null marker is written; the maps are not parcelled
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WelfareBookTask> {
        override fun createFromParcel(parcel: Parcel): WelfareBookTask? {
            // A 0 marker gives null. Otherwise the result is a fresh task with both maps empty.
            return when (parcel.readInt()) {
                0 -> null
                else -> WelfareBookTask()
            }
        }

        override fun newArray(size: Int): Array<WelfareBookTask?> {
            return arrayOfNulls(size)
        }
    }
}
