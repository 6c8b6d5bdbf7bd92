/*
 * Binds Book entries into feed rows of a RecyclerView, filling the cover, title, description,
 * reading and shelf indicators, up to two labels and an optional short comment, and reporting show
 * events. bindViewHolder fills the views, then hands the book, its layout position and the
 * callback to the holder, whose click handlers read that stored state. When source equals
 * "other_also_read", the cover's audio and ticket marks are skipped and type 7 labels are
 * recolored. Set source before rows are bound for it to take effect.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.view.CenteredImageSpan
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView
import com.dalmeria.readerlib.util.Utils

class StoreFlowFeedsItemBinder(private val context: Context, private val listener: ItemCallback<Book>) : ViewInflatingDelegate<Book, StoreFlowFeedsItemBinder.FeedsViewHolder>() {
    /**
     * Compared against "other_also_read" on every bind; any other value, including the default,
     * gives the normal row.
     */
    var source = ""

    override fun bindViewHolder(holder: FeedsViewHolder, item: Book, position: Int) {
        val isAlsoRead = TextUtils.equals(source, "other_also_read")
        holder.coverView?.loadHalfCornerCover(item.bookCoverImage)
        if (!isAlsoRead) {
            holder.coverView?.setAudioIconVisible(item.supportAudio == 1 && EzUtil.isAudioEnabled())
            UnlockTicketDelegate.showNewBookMark(item) { visible ->
                holder.coverView?.setUnlockTicketVisible(visible)
            }
        }
        if (item.isTitleHotTag) {
            // The leading space is a one-character slot that the span over index 0 to 1 replaces
            // with the hot tag icon, leaving the title text intact.
            val spannableString = SpannableString(" ${item.bookTitle}")
            val imageSpan = CenteredImageSpan(context, R.drawable.ic_tag_hot)
            spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.titleView?.text = spannableString
        } else {
            holder.titleView?.text = item.bookTitle
        }
        holder.descView?.text = item.bookDesc
        holder.readingView?.visibility = if (item.isFinishedReading) View.VISIBLE else View.GONE
        if (item.shelfed) {
            holder.addShelfView?.setImageResource(R.drawable.ic_feeds_shelf_added)
        } else {
            holder.addShelfView?.setImageResource(R.drawable.ic_feeds_shelf_add)
        }

        // Western-language books get labels from BookLabelView.buildTags, which may return null,
        // hence the safe calls below; other books turn each tag into a type 7 label.
        val labels = if (item.isWesternLanguage()) {
            BookLabelView.buildTags("store", item)
        } else {
            item.getAllTags().map { tag ->
                StyledBookLabel(7, text = tag)
            }.toMutableList()
        }
        if (isAlsoRead) {
            labels?.forEach {
                // Only in the "other_also_read" source do type 7 labels get the #E5E5E5
                // background; other label types keep theirs.
                if (it.type == 7) {
                    it.bgColor = "#E5E5E5"
                }
            }
        }
        // A null list counts as zero labels; with three or more labels only the first two are
        // shown and reported.
        when (labels?.size ?: 0) {
            0 -> {
                holder.labelView1?.visibility = View.GONE
                holder.labelView2?.visibility = View.GONE
            }
            1 -> {
                holder.labelView1?.visibility = View.VISIBLE
                holder.labelView2?.visibility = View.GONE
                holder.labelView1?.bindTag("store", labels?.get(0))
                labels?.get(0)?.let { reportLabelShow(item.bookId, it) }
            }
            else -> {
                holder.labelView1?.visibility = View.VISIBLE
                holder.labelView2?.visibility = View.VISIBLE
                holder.labelView1?.bindTag("store", labels?.get(0))
                holder.labelView2?.bindTag("store", labels?.get(1))
                labels?.get(0)?.let { reportLabelShow(item.bookId, it) }
                labels?.get(1)?.let { reportLabelShow(item.bookId, it) }
            }
        }

        // Short comment
        holder.shortCommentLayout?.visibility = View.GONE
        // Prefers a comment already chosen for this book, otherwise picks a random entry of
        // shortComments; a blank string or empty list falls through to null, which leaves the
        // layout hidden.
        val shortComment = item.showShortComment?.takeIf { it.isNotBlank() }
            ?: item.shortComments?.takeIf { it.isNotEmpty() }?.random()
        if (!shortComment.isNullOrEmpty()) {
            holder.shortCommentLayout?.visibility = View.VISIBLE
            holder.shortCommentView?.text = "    $shortComment"
            // Storing the choice on the item keeps the same comment when the row is rebound
            // instead of drawing a new random one.
            item.showShortComment = shortComment

            // num is the 1-based index of the comment in shortComments: with ["a","b","c"] and "b"
            // shown it is 2, with shortComments null it is 1, and a comment not in the list gives
            // 0.
            EventReporter.reportPath(
                    "discover_comment_show",
                    mapOf(
                            "bookid" to item.bookId,
                            "num" to ((item.shortComments?.indexOf(shortComment) ?: 0) + 1),
                            "position" to holder.layoutPosition + 1
                    )
            )
        }

        // Runs last so the click handlers see the book as bound here; the stored position is
        // layoutPosition, not the position parameter.
        holder.bind(item, holder.layoutPosition, listener)
    }

    private fun reportLabelShow(bookId: Long, label: StyledBookLabel) {
        // Type 7 labels are never reported; every other label sends store_label_show with position
        // 90917.
        if (label.type != 7) {
            EventReporter.reportPath("store_label_show", mapOf("label" to label.text,
                    "position" to 90917,
                    "bookid" to bookId))
        }
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): FeedsViewHolder {
        // attachToRoot is false so RecyclerView adds the row itself.
        val view = inflater.inflate(R.layout.view_store_flow_feeds_item, parent, false)
        return FeedsViewHolder(view)
    }

    override fun onStart() {

    }

    override fun onDetachedFromAdapter() {
    }

    override fun onDestroyed() {
    }

    /**
     * Every view lookup is nullable, so a layout missing an id only skips that part of binding.
     */
    class FeedsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val coverView: BookCoverView? = itemView.findViewById(R.id.iv_book_item_new)
        val readingView: TextView? = itemView.findViewById(R.id.tv_reading)
        val titleView: TextView? = itemView.findViewById(R.id.tv_book_name_new)
        val descView: TextView? = itemView.findViewById(R.id.tv_book_desc)
        val labelView1: BookLabelView? = itemView.findViewById(R.id.view_tag_1)
        val labelView2: BookLabelView? = itemView.findViewById(R.id.view_tag_2)
        private val itemLayout: ConstraintLayout? = itemView.findViewById(R.id.rv_book_item_new)
        val addShelfView: AppCompatImageView? = itemView.findViewById(R.id.iv_add_shelf)
        val shortCommentLayout: ConstraintLayout? = itemView.findViewById(R.id.cl_book_short_comment)
        val shortCommentView: TextView? = itemView.findViewById(R.id.tv_short_comment)

        /**
         * Filled by bind; until then book is null and both click handlers do nothing.
         */
        private var position: Int = 0
        private var book: Book? = null
        private var listener: ItemCallback<Book>? = null

        init {
            // One listener per holder, set at creation, reads whatever book was last bound, so a
            // recycled row acts on its current book.
            itemLayout?.setOnClickListener {
                // Clicks for which Utils.isFastClick(600) returns true are dropped.
                if (!Utils.isFastClick(600)) {
                    book?.let {
                        listener?.onItemRemoved(it)

                        // Sent only when a comment was shown for this book, with num computed as
                        // in the show event.
                        if (!it.showShortComment.isNullOrBlank()) {
                            EventReporter.reportPath("discover_comment_book_click", mapOf(
                                    "bookid" to it.bookId,
                                    "num" to ((it.shortComments?.indexOf(it.showShortComment) ?: 0) + 1),
                                    "position" to position + 1
                            ))
                        }
                    }
                }
            }
            addShelfView?.setOnClickListener {
                if (!Utils.isFastClick(600)) {
                    book?.let {
                        // Only unshelved books reach onItemAdded; the icon switches at once while
                        // item.shelfed is not changed here, so a later rebind shows whatever the
                        // item then holds.
                        if (!it.shelfed) {
                            listener?.onItemAdded(it)
                            addShelfView.setImageResource(R.drawable.ic_feeds_shelf_added)
                        }
                    }
                }
            }
        }

        fun bind(item: Book, position: Int, listener: ItemCallback<Book>) {
            this.book = item
            this.position = position
            this.listener = listener
        }
    }
}
