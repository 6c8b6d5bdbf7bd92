/*
 * Binds a Book into a store module list row: title, cover with its audio icon and unlock ticket
 * mark, and the first store label. In the new arrivals module, a hot book's title-type label is
 * restyled as a red label and marked for merging. Each label that is not a title label is reported
 * with a module-specific position code. The holder keeps the book and listener so that a tap
 * passes the book on.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView
import com.dalmeria.readerlib.util.Utils

class StoreNormalLinearBinder(
    context: Context,
    val module: String,
    private val listener: ItemCallback<Book>
) : ViewInflatingDelegate<Book, StoreNormalLinearBinder.NormalLinearViewHolder>() {

    /**
     * Computed once on first use. Since module is fixed, the result never changes for this binder.
     */
    private val isNewArrivals: Lazy<Boolean> = lazy { module == "new_arrivals" }

    private fun isNewArrivalsModule(): Boolean {
        return isNewArrivals.value
    }

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): NormalLinearViewHolder {
        val itemView = inflater.inflate(R.layout.view_item_store_normal_linear_book, parent, false)
        return NormalLinearViewHolder(itemView)
    }

    override fun bindViewHolder(holder: NormalLinearViewHolder, item: Book, pos: Int) {
        holder.titleView?.text = item.bookTitle
        holder.coverView?.loadHalfCornerCover(item.bookCoverImage)
        val supportAudio = item.supportAudio == 1 && EzUtil.isAudioEnabled()
        holder.coverView?.setAudioIconVisible(supportAudio)

        UnlockTicketDelegate.showNewBookMark(item) {
            holder.coverView?.setUnlockTicketVisible(it)
        }

        // Only the first built tag is used; it is null when no tags are built.
        var bookTag = BookLabelView.buildTags("store", item)?.first()
        var shouldMergeTag = false
        // 7 marks a title label; in new arrivals a hot book shows it as a red label instead
        if (isNewArrivalsModule() && item.isNewArrivalsHotTag && bookTag != null && bookTag.type == 7) {
            // For example, a hot new-arrivals book whose first tag is type 7 gets a type 2 label
            // with the same text and the two given colors, and bindTag receives true.
            shouldMergeTag = true
            bookTag = StyledBookLabel(2, "#FFEFEE", bookTag.text, "#FF250B")
        }
        holder.labelView?.bindTag("store", bookTag, shouldMergeTag)

        bookTag?.let {
            // Because the replacement has type 2, it passes this check and is reported, while an
            // unchanged type 7 tag is not. The position is 92015 for new arrivals and 90749 for
            // other modules.
            if (it.type != 7) {
                EventReporter.reportPath(
                    "store_label_show",
                    mapOf(
                        "label" to it.text,
                        "position" to if (isNewArrivalsModule()) 92015 else 90749,
                        "bookid" to item.bookId
                    )
                )
            }
        }

        // Refreshes the holder's book and listener, so a tap acts on the item now shown.
        holder.bind(item, listener)
    }

    /**
     * None of the lifecycle hooks needs work here.
     */
    override fun onStart() {
    }

    override fun onDetachedFromAdapter() {
    }

    override fun onDestroyed() {
    }

    class NormalLinearViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView = itemView.findViewById<BookCoverView>(R.id.imgv_book_item_new)
        val titleView = itemView.findViewById<TextView>(R.id.tv_book_name_new)
        val labelView = itemView.findViewById<BookLabelView>(R.id.tv_book_rec_tag)
        private var book: Book? = null
        private var listener: ItemCallback<Book>? = null

        init {
            // Set once per holder, it reads book and listener as left by the latest bind. It
            // ignores taps made before any bind and taps that Utils.isFastClick(600) flags.
            itemView.setOnClickListener {
                if (Utils.isFastClick(600)) {
                    return@setOnClickListener
                }
                book?.let {
                    listener?.onItemRemoved(it)
                }
            }
        }

        fun bind(item: Book, listener: ItemCallback<Book>) {
            book = item
            this.listener = listener
        }
    }
}
