/*
 * Quick adapter that inflates item_new_arrivals_result for each Book and hands the book to the
 * StoreNewArrivalsView inside the row.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.view.StoreNewArrivalsView
import com.daltedex.literaturemodule.data.db.entity.Book

class StoreNewArrivalsResultAdapter(list: List<Book>): BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_new_arrivals_result, list) {

    override fun convert(helper: BaseViewHolder, data: Book?) {
        // A null entry skips binding, and a row without the view is skipped by the safe call.
        data?.let {
            helper.getView<StoreNewArrivalsView?>(R.id.new_book_view)
                ?.bindBook(data)
        }

    }

}
