/*
 * Renders a category book list with two row kinds: book rows drawn by CategoryBookItemView and a
 * no-more row. Book rows read rankMode and showTopThreeLabel each time they are bound, so flags
 * changed before a refresh apply to the rows bound after it.
 */
package com.daltedex.literaturemodule.book.category.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.category.CategoryBook
import com.daltedex.literaturemodule.book.category.CategoryBookItemView

class CategoryAdapter : BaseNovelMultiItemQuickAdapter<CategoryBook, BaseViewHolder>(null) {

    var rankMode: Boolean = false
    var showTopThreeLabel: Boolean = true

    /**
     * Each CategoryBook's item type picks its layout, so items must report TYPE_ITEM or
     * TYPE_NOT_MORE to be drawn.
     */
    init {
        addItemType(TYPE_ITEM, R.layout.category_book_item)
        addItemType(TYPE_NOT_MORE, R.layout.category_empty_layout)
    }

    override fun convert(helper: BaseViewHolder, book: CategoryBook?) {
        when (helper.itemViewType) {
            TYPE_ITEM -> {
                val categoryBookItemView = helper.getView<CategoryBookItemView>(R.id.category_item_book)
                categoryBookItemView.setShowUpdateTime(rankMode)
                categoryBookItemView.showTopThreeLabel = showTopThreeLabel
                categoryBookItemView.setBookData(helper, book)
            }

            TYPE_NOT_MORE -> {
                // The no-more row shows no book data, but when its item has sortTitle 4 it reports
                // a show event on every bind, including rebinds after scrolling.
                if (book != null && book.sortTitle == 4) {
                    EventReporter.reportValue("path_book_city", "more_newbook_show", "1")
                }
            }
        }
    }

    companion object {
        const val TYPE_ITEM = 0 //书籍条目
        const val TYPE_NOT_MORE = 1 //没有更多
    }
}
