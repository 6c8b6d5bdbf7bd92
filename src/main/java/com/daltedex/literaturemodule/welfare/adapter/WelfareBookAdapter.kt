/*
 * Shows a book preview as a list with three kinds of rows: a header with the cover and metadata,
 * body rows of text, and a footer with a pulsing read button. The row type picks the binder. The
 * item's data must be the matching class (Book for the header, TextBlock for body rows), or the
 * row is left unbound. Taps on the read button go to the adapter's child-click listener rather
 * than being handled here.
 */
package com.daltedex.literaturemodule.welfare.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.view.View
import android.widget.ImageView
import app.util.dimen.DimenUtils
import com.chad.library.adapter.base.BaseViewHolder
import com.daltedex.imageloader.transform.ImageTransformOptions
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.adapter.BaseNovelMultiItemQuickAdapter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.welfare.bean.TextBlock
import com.daltedex.literaturemodule.welfare.bean.WelfareMultiItem
import com.daltedex.literaturemodule.welfare.view.WelfareBookTextView

class WelfareBookAdapter : BaseNovelMultiItemQuickAdapter<WelfareMultiItem, BaseViewHolder>(null) {

    init {
        addItemType(TYPE_HEAD_BANNER, R.layout.item_welfare_book_head_banner)
        addItemType(TYPE_BODY_TEXT, R.layout.item_welfare_book_body_text)
        addItemType(TYPE_FOOT_READER, R.layout.item_welfare_book_foot_reader)
    }

    override fun convert(helper: BaseViewHolder, item: WelfareMultiItem?) {
        // A null item returns early, so a recycled row keeps the content it showed before.
        item ?: return
        when (helper.itemViewType) {
            TYPE_HEAD_BANNER -> {
                (item.data as? Book)?.let { bindBookHead(it, helper) }
            }
            TYPE_BODY_TEXT -> {
                (item.data as? TextBlock)?.let { bindBookBody(it, helper) }
            }
            TYPE_FOOT_READER -> {
                bindBookFooter(helper)
            }
        }
    }

    private fun bindBookHead(book: Book, holder: BaseViewHolder) {
        holder.itemView.context.let { context ->
            val options = ImageTransformOptions(
                context,
                DimenUtils.dpToPx(6F)
            )
            options.setCorners(true, false, true, false)
            ImageLoader.with(context)
                .load(book.bookCoverImage)
                .placeholder(R.drawable.bg_head_pic)
                .transform(options)
                .into(holder.getView<ImageView>(R.id.bookCover))
        }
        holder.setText(R.id.bookTitle, book.bookTitle)
        holder.setText(R.id.bookSynopsis, book.bookDesc)
        // Any value other than 1 counts as ongoing and shows the other string.
        if (book.bookIsFinished == 1) {
            holder.setText(
                R.id.bookOngoing, ResUtils.getString2(
                    R.string.joy_reader_051
                )
            )
        } else {
            holder.setText(
                R.id.bookOngoing, ResUtils.getString2(
                    R.string.joy_reader_050
                )
            )
        }
        holder.setText(R.id.bookRating, book.rating)
        // The pair's second value is the text and its first is the span end, so that many leading
        // characters are drawn at 16dp. For example, a first of 3 enlarges three characters and
        // the rest keep the view's own size.
        CountFormatUtils.formatCountPair(book.popularity)
            .let {
                holder.setText(
                    R.id.bookPopular, SpannedString(SpannableStringBuilder().apply {
                        append(it.second)
                        setSpan(
                            AbsoluteSizeSpan(16, true),
                            0,
                            it.first,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    })
                )
            }
        // Only the first two tags are shown. Each label is hidden when its tag is missing, so a
        // recycled header does not keep an old label.
        val tags = book.getAllTags()
        tags.getOrNull(0)?.let {
            holder.setText(R.id.bookLabel1, it)
            holder.setVisible(R.id.bookLabel1, true)
        } ?: holder.setVisible(R.id.bookLabel1, false)
        tags.getOrNull(1)?.let {
            holder.setText(R.id.bookLabel2, it)
            holder.setVisible(R.id.bookLabel2, true)
        } ?: holder.setVisible(R.id.bookLabel2, false)
    }

    private fun bindBookBody(block: TextBlock, holder: BaseViewHolder) {
        (holder.getView<WelfareBookTextView>(R.id.bookContent)).let {
            it.setPageData(block.lines)
            // The row height is the block's spacing truncated to an Int, so 120.7 becomes 120
            // pixels.
            it.layoutParams.height = block.spacing.toInt()
        }
    }

    // 底部阅读
    private fun bindBookFooter(holder: BaseViewHolder) {
        // listener
        holder.addOnClickListener(R.id.bookReading)

        // anim
        holder.getView<View>(R.id.bookReading).let { view ->
            val animX = ObjectAnimator.ofFloat(
                view, "scaleX", 0.95F, 1.05F, 0.95F
            )
            // Both axes repeat forever, so the button keeps scaling 0.95 → 1.05 → 0.95 until the
            // set is cancelled.
            animX.repeatCount = ValueAnimator.INFINITE
            val animY = ObjectAnimator.ofFloat(
                view, "scaleY", 0.95F, 1.05F, 0.95F
            )
            animY.repeatCount = ValueAnimator.INFINITE
            (view.getTag(R.id.bookReading) as? AnimatorSet)?.cancel()
            // The running set is kept in the view's tag under R.id.bookReading. The previous set
            // is cancelled first, so rebinding a recycled footer does not stack pulses.
            view.setTag(R.id.bookReading, AnimatorSet().apply {
                play(animX).with(animY)
                // The set's duration applies to both animators, so one full shrink-grow-shrink
                // cycle takes 1500ms.
                duration = 1500L
            }.also { it.start() })
        }
    }

    /**
     * These values must match the addItemType registrations and the branches in convert. A row of
     * any other type is not bound.
     */
    companion object {
        const val TYPE_HEAD_BANNER = 1          // 头部 - 书籍介绍
        const val TYPE_BODY_TEXT = 2            // 内容 - 书籍正文
        const val TYPE_FOOT_READER = 3          // 底部 - 阅读按钮
    }
}
