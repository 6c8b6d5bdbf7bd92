/*
 * Shows books in two layouts: type 0 shows only a cover, and type 1 shows a full
 * BookStoreNewItemView. setNewData sets every incoming book's type to 1, the value registered for
 * the full layout, before passing the list on. markBooksAsNewType applies the same marking without
 * submitting the list. convertPayloads rebinds the full view and then adds or clears the
 * highlight, depending on the "selected" and "lastSelected" payloads.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.book.store.v2.view.BookStoreNewItemView
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView

class StoreNewPagerAdapter(list: MutableList<Book>)
    : BaseNovelMultiItemQuickAdapter<Book, BaseViewHolder>(list) {
    init {
        // Registers the view type 0 layout, which convert fills with the cover only.
        addItemType(0, R.layout.holder_store_new_book_item)
        addItemType(1, R.layout.holder_store_new_book_item_a)
    }

    override fun convert(helper: BaseViewHolder, item: Book?) {
        when (helper.itemViewType) {
            1 -> {
                item?.let { book ->
                    val bookItemView = helper.getView<BookStoreNewItemView>(R.id.book_store_new)
                    bookItemView.bindBook(book)
                }
            }
            0 -> {
                item?.let {
                    val coverView = helper.getView<BookCoverView>(R.id.book_cover_view)
                    coverView.loadCover(it.bookCoverImage)
                }
            }
        }
    }


    /**
     * A null list is passed through unchanged, and only the marking step is skipped.
     */
    override fun setNewData(data: MutableList<Book>?) {
        data?.forEach {
            it.type = 1
        }
        // The marking runs before the base call, so the books already carry type 1 when the
        // adapter reads their types.
        super.setNewData(data)
    }



    override fun convertPayloads(helper: BaseViewHolder, item: Book?,
                                 payloads: MutableList<Any>
    ) {
        when (helper.itemViewType) {
            1 -> {
                item?.let { book ->
                    val bookItemView = helper.getView<BookStoreNewItemView>(R.id.book_store_new)
                    bookItemView.bindBook(book)
                    // "selected" is checked first, so when a payload list holds both markers only
                    // highlight runs; with neither, the book is simply rebound.
                    if (payloads.contains("selected")) {
                        bookItemView.highlight()
                    } else if (payloads.contains("lastSelected")) {
                        bookItemView.resetHighlight()
                    }
                }
            }
            0 -> {
                item?.let {
                    val coverView = helper.getView<BookCoverView>(R.id.book_cover_view)
                    coverView.loadCover(it.bookCoverImage)
                }
            }
        }

    }

    /**
     * Mutates the given books in place and does not notify, so a caller must still submit or
     * refresh the data.
     */
    fun markBooksAsNewType(books: List<Book>?) {
        books?.forEach {
            it.type = 1
        }
    }

}
