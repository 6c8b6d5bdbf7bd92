/*
 * Shows a list of books in which every row uses one layout holding a book view. The book is bound
 * into that view, and then the view's right-hand label is hidden.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.v2.view.BookViewNew
import com.daltedex.literaturemodule.data.db.entity.Book

class PublishBookAdapter: BaseNovelMultiItemQuickAdapter<Book, BaseViewHolder>(null) {
    init {
        // View type 0 is the only type registered, so every row inflates publish_book_item.
        addItemType(0, R.layout.publish_book_item)
    }

    /**
     * Only rows of type 0 are filled in; rows of any other type are left untouched.
     */
    override fun convert(helper: BaseViewHolder, item: Book) {

        when(helper.itemViewType) {

            0 -> {
                // 书籍视图
                val bookViewNew = helper.getView<BookViewNew>(R.id.book_view_store)
                bookViewNew.bindBook(item)
                // The label is hidden after bindBook runs, so whatever the bind sets on it, rows
                // in this list end with the label GONE.
                val tvRightLabel = bookViewNew.findViewById<TextView>(R.id.tv_right_label)
                tvRightLabel.visibility = View.GONE
            }

            else -> {}
        }
    }
}
