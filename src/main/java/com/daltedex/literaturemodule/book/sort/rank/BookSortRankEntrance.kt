/*
 * Serializable carrier of a classification id and its display name, read from the intent to open
 * the ranking screen.
 */
package com.daltedex.literaturemodule.book.sort.rank

import java.io.Serializable

class BookSortRankEntrance(var classificationId: Int, var sort: String) : Serializable {
    override fun toString(): String {
        return "BookSortRankEntrance{" +
                "classificationId=" + classificationId +
                ", sort='" + sort + '\''.toString() +
                '}'.toString()
    }
}
