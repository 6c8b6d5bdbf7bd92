/*
 * Fills each recommended-book cell by passing the Book and the shared listener to the
 * ShortsFinishRcdBook view, skipping null items.
 */
package com.daltedex.literaturemodule.shorts.adaper

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.shorts.utils.ShortsPlayTracker
import com.daltedex.literaturemodule.shorts.view.ShortsFinishRcdBook

class ShortsFinishRcdBookAdapter : BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_shorts_finish_rcd_book) {
    /**
     * This value is passed at bind time, so cells bound while it is still null receive null.
     */
    var listener: ShortsPlayTracker? = null
    override fun convert(helper: BaseViewHolder, item: Book?) {
        if (null != item) {
            helper.getView<ShortsFinishRcdBook>(R.id.new_book_view)?.apply {
                bind(item, listener)
            }
        }

    }
}
