/*
 * Binds one Book into a ranking grid cell. It sizes the cell to half the screen width and draws
 * the title with a hot icon, a "New" animation or plain text. It also loads the cover and shows
 * the first store label, plus a rank badge for the top three. The label text chosen during binding
 * is reported as shown, then handed with the rank type to the view holder so that a click reports
 * the same label before passing the book to the listener.
 */
package com.daltedex.literaturemodule.book.store.flow.adapter

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.LeadingMarginSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.util.dimen.DimenUtils
import com.airbnb.lottie.LottieAnimationView
import com.daltedex.library.adapter.ViewInflatingDelegate
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.view.CenteredImageSpan
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.flow.listener.ItemCallback
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView
import com.dalmeria.readerlib.util.Utils

class StoreFlowRankPageItemBinder(private val context: Context,
                                  private val listener: ItemCallback<Book>) :
        ViewInflatingDelegate<Book, StoreFlowRankPageItemBinder.RankPageViewHolder>() {

    /**
     * Compared against "Hottest" to pick the report position code. Until setRankType is called, it
     * stays empty and reports use 90821.
     */
    private var rankType:String = ""

    override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): RankPageViewHolder {
        val itemView = inflater.inflate(R.layout.view_rank_page_item, parent, false)
        return RankPageViewHolder(itemView)

    }

    override fun bindViewHolder(holder: RankPageViewHolder, item: Book, pos: Int) {
        // Two cells share a row. On a 1080 px screen at density 3, (1080 - 132) / 2 gives 474 px
        // wide, and the height is fixed at 67 dp.
        holder.itemLayout?.layoutParams?.apply {
            width = (ScreenUtil.getScreenWidth() - DimenUtils.dpToPx(44)) / 2
            height = DimenUtils.dpToPx(67)
        }

        // Holders are reused, so any animation left running from a previous book is stopped before
        // the title branch decides whether to play it again.
        holder.newTagAnimation?.cancelAnimation()

        // Holds the label text to report. It is set to "New" for explored books; otherwise it is
        // filled from the first tag below.
        var name = ""
        // 设置书名
        if (item.isTitleHotTag) {
            // The leading space is a placeholder that the hot icon span covers, so the title text
            // follows the icon.
            val nameSpan = SpannableString(" ${item.bookTitle}")
            val hotImageSpan = CenteredImageSpan(context, R.drawable.ic_tag_hot)
            nameSpan.setSpan(hotImageSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.newTagAnimation?.visibility = View.GONE
            holder.nameView?.text = nameSpan
        } else if (item.isExplored) {
            name = "New"
            val nameSpan = SpannableString(item.bookTitle)
            val leadingMarginSpan = LeadingMarginSpan.Standard(DimenUtils.dpToPx(28), 0)
            nameSpan.setSpan(leadingMarginSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            holder.nameView?.text = nameSpan
            holder.newTagAnimation?.playAnimation()
            holder.newTagAnimation?.visibility = View.VISIBLE
        } else {
            holder.newTagAnimation?.visibility = View.GONE
            holder.nameView?.text = item.bookTitle
        }

        // 设置封面
        holder.coverView?.loadHalfCornerCover(item.bookCoverImage)
        // The audio icon needs both the book flag equal to 1 and the EzUtil audio switch.
        val supportAudio = item.supportAudio == 1 && EzUtil.isAudioEnabled()
        holder.coverView?.setAudioIconVisible(supportAudio)

        // 设置标签
        UnlockTicketDelegate.showNewBookMark(item) {
            holder.coverView?.setUnlockTicketVisible(it)
        }
        // Only the book at position 0 whose id matches the campaign book, and only when the
        // trailer check passes, is flagged as reading. The flag is written onto the Book object
        // itself.
        val trailerBook = CampaignConfig.getBookIdOutsideSpecialRange()
        if (trailerBook != null && item.bookId == trailerBook && pos == 0 && EzUtil.isAudioTrailerEligible()) {
            item.isReading = true
        }

        // Only the first built tag is shown and considered for reporting.
        val bookTags = BookLabelView.buildTags("store", item)
        holder.labelView?.bindTag("store", bookTags?.first())

        // name is filled from the tag text only while it is still blank, so a "New" title wins
        // over the tag. A hot-title book whose first tag is type 7 reports nothing.
        bookTags?.first()?.let {
            // 7 marks a title label, which does not count as a shown label
            if (it.type != 7 && name.isBlank()){
                name = it.text
            }
        }
        // The label is reported each time the cell binds, so rebinding the same position reports
        // it again. The position is 90811 for the "Hottest" rank type and 90821 otherwise.
        if(name.isNotBlank()) {
            EventReporter.reportPath("store_label_show", mapOf("label" to name, "position" to if(rankType == "Hottest") 90811 else 90821, "bookid" to item.bookId))
        }

        // 设置排名
        holder.rankView?.text = "${pos + 1}"
        // Visibility is restored first because a recycled holder may have hidden the badge. For
        // example, pos 0 shows "1" on rank_bg_1, while pos 3 shows "4" with no badge.
        holder.rankBgLayout?.visibility = View.VISIBLE
        when(pos) {
            0 -> {
                holder.rankBgLayout?.setBackgroundResource(R.drawable.rank_bg_1)
            }
            1 -> {
                holder.rankBgLayout?.setBackgroundResource(R.drawable.rank_bg_2)
            }
            2 -> {
                holder.rankBgLayout?.setBackgroundResource(R.drawable.rank_bg_3)
            }
            else -> {
                holder.rankBgLayout?.visibility = View.GONE
            }
        }

        // Hands the chosen label and the rank type to the holder, so the click report matches what
        // was shown.
        holder.bind(item, name, rankType, listener)

    }
    /**
     * Affects only binds made after the call; holders already bound keep the old value until they
     * are bound again.
     */
    fun setRankType(rankType: String){
        this.rankType = rankType
    }

    /**
     * The three lifecycle hooks have no work in this binder.
     */
    override fun onStart() {
     }

    override fun onDetachedFromAdapter() {
    }

    override fun onDestroyed() {
    }

    /**
     * Each holder looks up its views once. The private fields hold the data from the last bind for
     * the click listener.
     */
    class RankPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val coverView = itemView.findViewById<BookCoverView>(R.id.iv_book_item_new)
        val nameView = itemView.findViewById<TextView>(R.id.tv_book_name_new)
        val labelView = itemView.findViewById<BookLabelView>(R.id.view_tag)
        val rankView = itemView.findViewById<TextView>(R.id.tv_book_rank)
        val rankBgLayout= itemView.findViewById<FrameLayout>(R.id.fl_rank_bg)
        val newTagAnimation = itemView.findViewById<LottieAnimationView>(R.id.lottie_new_tag)
        val itemLayout = itemView.findViewById<ConstraintLayout>(R.id.rv_book_item_new)
        private var book: Book? = null
        private var listener: ItemCallback<Book>? = null
        private var labelText: String = ""
        private var rankName:String = ""

        init {
            // Set once in init, it reads the fields written by bind, so a click before the first
            // bind does nothing.
            itemView.setOnClickListener(object:View.OnClickListener{
                override fun onClick(v: View) {
                    // Returns early when Utils.isFastClick(600) reports a fast click, which drops
                    // repeated taps.
                    if(Utils.isFastClick(600)) {
                        return
                    }
                    book?.let { book ->
                        if(labelText.isNotBlank()) {
                            // The click report uses the same Hottest/other position codes as the
                            // show report in bindViewHolder.
                            EventReporter.reportPath("store_label_book_click", mapOf("label" to labelText, "position" to if(rankName == "Hottest") 90811 else 90821, "bookid" to book.bookId))
                        }
                        // The clicked book is passed to the listener's onItemRemoved.
                        listener?.onItemRemoved(book)
                    }
                }
            })
        }

        /**
         * Called on every bind, overwriting the previous book, label, rank type and listener.
         */
        fun bind(item: Book, labelText:String, rankName:String, listener: ItemCallback<Book>) {
            book = item
            this.labelText = labelText
            this.rankName = rankName
            this.listener = listener
        }
    }
}
