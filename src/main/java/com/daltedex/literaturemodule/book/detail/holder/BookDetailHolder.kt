/*
 * Fills the header row of a book detail list from a Book: cover with a blurred backdrop copy,
 * title, publish date, author link, rating, read count, chapter status, extra label chips, a
 * foldable synopsis and a catalog entry. bindData stores the book and the synopsis views in
 * fields. onClick and the chip handler read those fields later, so taps rely on a prior bind. Chip
 * rendering also records clickable tag names in tagNames, which onTagClick sends on when a chip is
 * tapped. A posted runnable caps the author name width once layout has measured the author row.
 */
package com.daltedex.literaturemodule.book.detail.holder

import android.app.Activity
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.request.RequestOptions
import com.daltedex.imageloader.transform.ImageTransformOptions
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StatusBarUtil
import com.daltedex.library.view.CenteredImageSpan
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailCatalogFragment
import com.daltedex.literaturemodule.book.detail.BookDetailFragment
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseViewHolder
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.MultiItemData
import com.daltedex.literaturemodule.utils.NumberFormatUtils
import com.daltedex.literaturemodule.utils.TextFitter
import com.daltedex.literaturemodule.utils.transform.BlurTransformation
import com.daltedex.literaturemodule.view.BookLabelView
import app.util.dimen.DimenUtils
import per.wsj.library.AndRatingBar
import java.math.BigDecimal

/**
 * Expects MultiItemData whose data is a Book, since bindData casts it without a check.
 */
class BookDetailHolder(view: View) : BaseViewHolder<MultiItemData>(view), View.OnClickListener {

    /**
     * Last bound book, read by the click handlers; the catalog branch dereferences it with !!.
     */
    private var book: Book? = null
    /**
     * True after expandSynopsis (four-line cap), false after collapseSynopsis (no cap); onClick
     * flips between the two.
     */
    private var expanded = false
    private var synopsisView: TextView? = null
    private var synopsisMore: ImageView? = null
    /**
     * Texts of the clickable plain chips from the latest render, in display order.
     */
    private val tagNames = ArrayList<String>()

    init {
        val statusBar = view.findViewById<View>(R.id.bookStatusBar)
        val params = statusBar.layoutParams as ConstraintLayout.LayoutParams
        // The strip sits below a 48dp bar plus the system status bar, e.g. 144px at density 3 plus
        // a 72px status bar gives a 216px top margin.
        params.topMargin = DimenUtils.dpToPx(48) + StatusBarUtil.getStatusBarHeight(view.context)
        statusBar.layoutParams = params
    }

    /**
     * Caps the synopsis at four lines and shows the unfold icon.
     */
    private fun expandSynopsis() {
        expanded = true
        synopsisView?.maxLines = 4
        synopsisMore?.setImageResource(R.drawable.ic_book_detail_unfold)
    }

    /**
     * Removes the line cap so the whole synopsis shows, and switches to the fold icon.
     */
    private fun collapseSynopsis() {
        expanded = false
        synopsisView?.maxLines = Int.MAX_VALUE
        synopsisMore?.setImageResource(R.drawable.ic_book_detail_fold)
    }

    override fun onClick(view: View) {
        // Returns early when DoubleClickChecker flags this tap, using a 500 ms window.
        if (DoubleClickChecker.isDoubleClick(500, view)) {
            return
        }

        when (view.id) {
            R.id.bookCatalogContainer -> {
                (view.context as? FragmentActivity)?.apply {
                    supportFragmentManager.beginTransaction().run {
                        // Adds the catalog fragment to the hosting activity;
                        // commitAllowingStateLoss lets the commit proceed even after the activity
                        // has saved its state.
                        add(BookDetailCatalogFragment.create(book!!), BookDetailFragment::class.java.simpleName)
                        commitAllowingStateLoss()
                    }
                }
                EventReporter.reportValue("path_book_detail", "key_book_detail", "click_book_detail_catalog_${book!!.bookId}")
            }
            // The synopsis text and its arrow share one toggle.
            R.id.bookSynopsisContent,
            R.id.bookSynopsisMore -> {
                if (expanded) {
                    collapseSynopsis()
                } else {
                    expandSynopsis()
                }
            }
            R.id.bookAuthorView -> {
                // Reports bookId 0 when no book is bound.
                EventReporter.reportValue("path_book_detail_click", "bookid", book?.bookId ?: 0L)
                ActivityLauncher.startAuthorPage(view.context, book?.bookAuthor, book?.bookAuthorId, book?.bookId)
            }
        }
    }

    override fun bindData(t: MultiItemData) {
        // Keeps the book in the field for the click handlers; the cast throws if the item holds
        // anything else.
        val book = (t.data as Book).apply { this@BookDetailHolder.book = this }
        val isWesternLanguage = book.isWesternLanguage()

        val context = itemView.context
        // The context must be an Activity, both for the screen size and for the image loader.
        val activity = context as Activity
        val screenSize = ScreenUtil.getScreenSize(activity)

        // bookImage
        val bookBlurView = itemView.findViewById<ImageView>(R.id.bookBlur)
        val bookImage = itemView.findViewById<ImageView>(R.id.bookImage)
        // Images load only for a non-blank cover URL; otherwise both image views keep their
        // previous content.
        book.bookCoverImage?.takeUnless { it.isBlank() }?.also { cover ->
            val transformOptions = ImageTransformOptions(context, DimenUtils.dpToPx(6))
            // Rounds the cover by 6dp, and the four flags pick which corners are rounded.
            transformOptions.setCorners(true, false, true, false)
            ImageLoader.with(activity)
                    .load(cover)
                    .placeholder(R.drawable.bg_head_pic)
                    .transform(transformOptions)
                    .into(bookImage)
            // The same cover, blurred, fills the backdrop view.
            ImageLoader.with(activity).load(cover).apply(RequestOptions.bitmapTransform(BlurTransformation(50, 5))).into(bookBlurView)
        }

        // bookTitle
        val bookName = itemView.findViewById<TextView>(R.id.bookName)
        bookName.text = book.bookTitle

        // bookPublishTime
        val bookPublishTime = itemView.findViewById<TextView>(R.id.bookPublishTime)
        // The date and the new badge apply only to western-language books with a positive
        // publishTime.
        if (isWesternLanguage && book.publishTime > 0) {
            bookPublishTime.visibility = View.VISIBLE
            bookPublishTime.text = ResUtils.formatString(R.string.joy_store_015, DateTimeUtils.formatDate(book.publishTime))
            // publishTime is scaled by 1000 for daysFromNow but passed unscaled to formatDate.
            val dayInterval = DateTimeUtils.daysFromNow(book.publishTime * 1000)
            // Books at most EzUtil.bookTagNewShow days old get the badge. The two leading spaces
            // give the image span a character to replace at index 0, and the second space stays as
            // a gap before the title.
            if (dayInterval <= EzUtil.bookTagNewShow) {
                val text = SpannableString("  ${book.bookTitle}")
                text.setSpan(CenteredImageSpan(context, R.drawable.book_tag_new), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                bookName.text = text
            }
        } else {
            bookPublishTime.visibility = View.GONE
        }

        // bookAuthor
        val bookAuthor = itemView.findViewById<TextView>(R.id.bookAuthor)
        val bookAuthorPageGuide = itemView.findViewById<ImageView>(R.id.bookAuthorPageGuide)
        bookAuthor.text = book.bookAuthor
        // The author arrow and the author click target are enabled only when LanguageManager
        // reports English or Spanish.
        if (!LanguageManager.isEnglishOrSpanish()) {
            bookAuthorPageGuide.visibility = View.GONE
        } else {
            bookAuthorPageGuide.visibility = View.VISIBLE
            val bookAuthorView = itemView.findViewById<LinearLayout>(R.id.bookAuthorView)
            // Posted so that the widths it reads have been measured.
            bookAuthorView.post(AuthorWidthRunnable(bookAuthorView, bookAuthorPageGuide, bookAuthor))
            bookAuthorView.setOnClickListener(this)
        }

        // bookLabel
        val tags = book.getAllTags(true)

        // The title row shows at most the first two tags, e.g. [A, B, C] gives "A / B"; a single
        // tag gets no separator.
        val labels = StringBuilder()
        tags.getOrNull(0)?.also { labels.append(it) }
        tags.getOrNull(1)?.also { labels.append(" / ").append(it) }
        val bookLabel = itemView.findViewById<TextView>(R.id.bookLabel)
        bookLabel.text = labels.toString()
        if (tags.isEmpty()) {
            bookLabel.visibility = View.GONE
        }

        // bookScore
        val score = book.rating?.toFloatOrNull() ?: 8.5f
        itemView.findViewById<TextView>(R.id.bookScore).text = "$score"
        itemView.findViewById<AndRatingBar>(R.id.bookScoreStar).rating = score / 2
        // Popularity is divided by the unit threshold and rounded half up to one decimal, e.g.
        // 12,345 over a threshold of 1,000 gives 12.3.
        val format = BigDecimal(book.popularity.toDouble() / NumberFormatUtils.getUnitThreshold()).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
        itemView.findViewById<TextView>(R.id.bookRead).text = NumberFormatUtils.formatDouble(format)

        // bookChapter
        itemView.findViewById<TextView>(R.id.bookChapter).text = "${book.bookChapterNumber}"

        // bookChapterName
        val bookChapterName = itemView.findViewById<TextView>(R.id.bookChapterName)
        // Only bookIsFinished == 1 counts as completed; any other value gets the ongoing text and
        // style.
        if (book.bookIsFinished == 1) {
            bookChapterName.text = ResUtils.getString2(R.string.joy_detail_010)
            bookChapterName.setTextColor(Color.parseColor("#8E630A"))
            bookChapterName.setBackgroundResource(R.drawable.shape_book_detail_chapter_completed)
        } else {
            bookChapterName.text = ResUtils.getString2(R.string.joy_reader_050)
            bookChapterName.setTextColor(Color.WHITE)
            bookChapterName.setBackgroundResource(R.drawable.shape_book_chapter_ongoing)
        }

        // book label or tags
        var otherLabels: List<StyledBookLabel>? = null
        // With the V2 switch on and a western-language book, BookLabelView builds styled chips
        // from the tags after the first two. Otherwise, leftover tags become plain type-7 chips,
        // and two or fewer tags produce none.
        if (EzUtil.isDiscoverV2 && isWesternLanguage) {
            otherLabels = BookLabelView.buildTags("detail", book, tags.drop(2))
        } else if (tags.size > 2) {
            otherLabels = ArrayList<StyledBookLabel>().apply {
                tags.drop(2).forEach { add(StyledBookLabel(type = 7, text = it)) }
            }
        }

        val bookOtherLabel = itemView.findViewById<View>(R.id.bookOtherLabel)
        // A null or empty list hides the whole chip row.
        if (otherLabels == null || otherLabels.isEmpty()) {
            bookOtherLabel.visibility = View.GONE
        } else {
            bookOtherLabel.visibility = View.VISIBLE
            val bookOtherLabelContainer = itemView.findViewById<LinearLayout>(R.id.bookOtherLabelContainer)
            renderOtherLabels(bookOtherLabelContainer, otherLabels)
        }

        // bookSynopsis
        synopsisView = itemView.findViewById(R.id.bookSynopsisContent)
        synopsisMore = itemView.findViewById(R.id.bookSynopsisMore)
        synopsisView?.text = book.bookDesc
        // Screen width minus 32dp, e.g. 1080px less 96px at density 3 gives 984px, is the width
        // TextFitter measures against with a four-line limit.
        val textWidth = screenSize[0] - DimenUtils.dpToPx(32)
        val withinLines = TextFitter.isWithinLines(synopsisView!!, book.bookDesc, textWidth.toFloat(), isWesternLanguage, 4)
        // On a true result, the synopsis is capped at four lines and the arrow is shown and wired.
        // Otherwise the arrow is hidden and no synopsis listener is set here.
        if (withinLines) {
            expandSynopsis()
            synopsisMore?.visibility = View.VISIBLE
            synopsisView?.setOnClickListener(this)
            synopsisMore?.setOnClickListener(this)
        } else {
            synopsisMore?.visibility = View.GONE
        }

        // catalog
        itemView.findViewById<View>(R.id.bookCatalogContainer).setOnClickListener(this)
        itemView.findViewById<TextView>(R.id.bookCatalogs).text = String.format(ResUtils.getString2(R.string.joy_detail_007), book.bookChapterNumber)
        val bookFinished = itemView.findViewById<TextView>(R.id.bookFinished)
        if (book.bookIsFinished == 1) {
            bookFinished.text = ResUtils.getString2(R.string.joy_reader_051)
        } else {
            bookFinished.text = ResUtils.getString2(R.string.joy_reader_050)
        }
    }

    /**
     * Rebuilds the chips from scratch and clears tagNames so that it matches only the chips now
     * shown.
     */
    private fun renderOtherLabels(container: LinearLayout, labels: List<StyledBookLabel>?) {
        tagNames.clear()

        container.removeAllViews()
        val context = container.context

        val space = DimenUtils.dpToPx(8)
        // Without a bound book, chips are rendered as non-western.
        val isWestern = book?.isWesternLanguage() ?: false

        labels?.forEachIndexed { index, label ->
            val bookLabelView = BookLabelView(context)

            // type 7: plain tag label
            if (label.type == 7) {
                // Plain chips get a fixed light grey background, set on the label object itself
                // before binding.
                label.bgColor = "#F0F0F0"
            }
            bookLabelView.bindTag("detail", label, isDetailEntrance = isWestern)

            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // An 8dp start margin separates chips, with none before the first.
            if (index > 0) layoutParams.marginStart = space
            bookLabelView.layoutParams = layoutParams

            // Only plain chips on western-language books are clickable and recorded in tagNames.
            if (label.type == 7 && isWestern) {
                tagNames.add(label.text)
                bookLabelView.setOnClickListener {
                    onTagClick(it, label.text)
                }
            }

            container.addView(bookLabelView)
        }
    }

    private fun onTagClick(view: View, tag: String) {
        if (DoubleClickChecker.isDoubleClick(1000, view)) return

        // The tapped tag goes first, then the other recorded names in chip order, e.g. tapping B
        // among [A, B, C] sends [B, A, C]. Every other entry equal to the tapped text is dropped.
        val tags = ArrayList<String>().apply {
            add(tag)
            tagNames.filter { it != tag }.forEach { add(it) }
        }
        EventReporter.reportValue("book_detail_tag_click", "tag", tag)
        ActivityLauncher.startBookCategory(view.context, tags, "detail")
    }

    /**
     * Gives the author text the row width minus the arrow width and a 3dp gap, e.g. 600px − 48px −
     * 9px = 543px at density 3.
     */
    private class AuthorWidthRunnable(val authorView: LinearLayout, val authorPageGuide: ImageView, val bookAuthor: TextView) : Runnable {
        override fun run() {
            val maxWidth = authorView.width - authorPageGuide.width - DimenUtils.dpToPx(3)

            bookAuthor.maxWidth = maxWidth
        }
    }
}
