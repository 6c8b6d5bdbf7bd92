package com.daltedex.literaturemodule.book.read.finish.presenter

import com.daltedex.library.base.contract.MvpLifecycle

/** Presenter side of the read-finish screen: loads the recommendations shown after a book's last chapter. */
interface ReadFinishContract : MvpLifecycle {
    fun loadData(bookId: Long, refresh: Boolean)
}
