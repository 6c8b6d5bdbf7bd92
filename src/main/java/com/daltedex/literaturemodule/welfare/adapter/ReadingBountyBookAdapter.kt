/*
 * Binds each book to ReadingBountyBookViewHolder and skips null items, so a row given a null entry
 * keeps whatever it showed before.
 */
package com.daltedex.literaturemodule.welfare.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book

class ReadingBountyBookAdapter: BaseQuickAdapter<Book, ReadingBountyBookViewHolder>(R.layout.item_reading_bounty_book) {

    override fun convert(helper: ReadingBountyBookViewHolder, book: Book?) {
        book?.let { helper.bind(it) }
    }
}
