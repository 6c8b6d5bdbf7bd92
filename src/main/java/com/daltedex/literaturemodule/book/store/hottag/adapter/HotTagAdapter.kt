/*
 * Binds each Book to a list row showing its cover, title, classification name, author and
 * description. It keeps its own reference to the list it hands to the base adapter, so getBook
 * reads the same data the rows show.
 */
package com.daltedex.literaturemodule.book.store.hottag.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.ImageLoaderUtils

class HotTagAdapter(private val books: List<Book>) : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.frag_hottag_list_item, books) {
    override fun convert(helper: BaseViewHolder, book: Book) {
        // A null cover URL is passed on as an empty string.
        ImageLoaderUtils.loadImage(book.bookCoverImage?:"", helper.getView<ImageView>(R.id.holder_book_total_rank_book_img))
        helper.setText(R.id.holder_book_total_rank_book_name, book.bookTitle)
        helper.setText(R.id.holder_book_total_rank_book_label, book.bookBClassificationName)
        helper.setText(R.id.holder_book_total_rank_book_author, book.bookAuthor)
        helper.setText(R.id.holder_book_total_rank_book_desc, book.bookDesc)

    }
    /**
     * Indexes the list directly, with no header offset. This matches the zero header count
     * reported by the fragment's exposure callback.
     */
    fun getBook(i: Int): Book {
        return books[i]
    }
}
