/*
 * Binds each Book to a BookCategoryView row and passes the adapter's single title to every row it
 * binds.
 */
package com.daltedex.literaturemodule.book.category.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.category.view.BookCategoryView
import com.daltedex.literaturemodule.data.db.entity.Book

class BookCategoryResultAdapter(private val title: String) : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_book_category_result) {

    override fun convert(helper: BaseViewHolder, book: Book?) {
        // A null item binds nothing, so a recycled row keeps whatever it last showed.
        book?.let {
            val bookView = helper.getView<BookCategoryView>(R.id.bookView)
            bookView?.bindBook(title, it)
        }
    }
}
