/*
 * Binds each Book in a list to the BookViewNew inside its row layout.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.sort

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.view.BookViewNew
import com.daltedex.literaturemodule.data.db.entity.Book

/**
 * Passing null as the initial data means the list starts empty until setNewData is called.
 */
class NewBookSortBookViewAdapter : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.frag_store_new_book_book_item, null) {
    override fun convert(helper: BaseViewHolder, item: Book) {
        helper.getView<BookViewNew>(R.id.book_view).bind(item)
    }

}
