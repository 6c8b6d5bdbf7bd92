/*
 * Serializable request payload with a book id string, parent and child ntu data and a list of
 * longs.
 */
package com.daltedex.literaturemodule.book.detail

import java.io.Serializable

data class RecRequestBody(
        val children_ntu: List<ChildrenNtu>,
        val nid: String,
        val ntu_info: List<Long>,
        val parent_ntu: String
) : Serializable
