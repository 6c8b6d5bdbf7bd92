/*
 * Binds each Book to a single-layout row by handing it to the BookViewNew inside
 * holder_store_book_list; the adapter starts with no data.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.view.BookViewNew
import com.daltedex.literaturemodule.data.db.entity.Book

class StoreBookListAdapter : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.holder_store_book_list, null) {
    override fun convert(helper: BaseViewHolder, item: Book) {
        helper.getView<BookViewNew>(R.id.book_view).bindBook(item)
    }
}
