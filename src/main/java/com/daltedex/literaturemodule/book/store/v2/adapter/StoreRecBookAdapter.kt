/*
 * Binds a ranked list of books. Each row shows a cover, an unlock-ticket badge decided by
 * UnlockTicketDelegate, the title, the rating and a 1-based rank number. Rows 0 to 2 get three
 * distinct rank backgrounds, and later rows hide the badge frame. A click records a CLICK read
 * action with the route set to detail, then opens the book detail screen.
 */
package com.daltedex.literaturemodule.book.store.v2.adapter

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate

class StoreRecBookAdapter : BaseQuickAdapter<Book, StoreRecBookViewHolder>(
        R.layout.frag_store_common_hot_item_type1){
    override fun convert(helper: StoreRecBookViewHolder, item: Book?) {
        item?.let { book ->
            helper.coverView?.loadHalfCornerCover(item.bookCoverImage)
            // The callback result decides whether the cover shows the unlock-ticket mark.
            UnlockTicketDelegate.showNewBookMark(book){
                helper.coverView?.setUnlockTicketVisible(it)
            }
            helper.nameView?.text = book.bookTitle
            helper.ratingView?.text = book.rating
            helper.rankBg?.visibility = View.VISIBLE
            // Rank text is position plus one, so position 0 shows "1" and position 4 shows "5".
            helper.rankView?.text = (helper.bindingAdapterPosition + 1).toString()
            // Example: position 2 gets the third background, while position 3 falls to else and
            // hides the frame even though its rank text was set.
            when (helper.bindingAdapterPosition) {
                0 -> {
                    helper.rankBg?.setBackgroundResource(R.drawable.shape_rank_bg_1)
                }
                1 -> {
                    helper.rankBg?.setBackgroundResource(R.drawable.shape_rank_bg_2)

                }
                2 -> {
                    helper.rankBg?.setBackgroundResource(R.drawable.shape_rank_bg_3)
                }
                else -> {
                    helper.rankBg?.visibility = View.GONE
                }
            }
            // A new listener is made on every bind, so a recycled row always opens the book it
            // currently shows.
            helper.groupView?.setOnClickListener(BookClickListener(book))
        }
    }

    /**
     * Captures the book at bind time, and the click reads it from this listener.
     */
    private class BookClickListener(private val book: Book) : View.OnClickListener {
        override fun onClick(view: View?) {
            // The route is set on the book's model before recording, so both the recorded action
            // and the detail entrance carry the detail route.
            book.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            val entrance = BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel)
            ActivityLauncher.startBookDetail(view!!.context, entrance)
        }
    }
}
