package com.daltedex.literaturemodule.book.store.v2.view.rankexp

/** Lets the rank pager ask the current page whether it can still scroll horizontally. */
interface ChildScrollListener {
    fun canChildScroll(direction: Int): Boolean

    fun canScroll(direction: Int): Boolean = canChildScroll(direction)
}
