package com.daltedex.literaturemodule.book.store.v2.view.rankexp

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

import com.daltedex.literaturemodule.data.db.entity.Book

abstract class BookStoreRankExpBaseView constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    lateinit var mDatas: List<Book>

    /**
     * rankType follows a defaulted parameter, so omitting showHeat means passing rankType by name.
     */
    abstract fun setData(books: List<Book>, showHeat: Boolean = false, rankType: Int)

    /** Appends one row per book to the container; each variant inflates its own row layout. */
    open fun addBookItems(container: ViewGroup, list: List<Book>, left: Boolean) {}
}
