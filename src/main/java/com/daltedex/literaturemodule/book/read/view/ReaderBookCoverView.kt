/*
 * Renders a full-screen book cover page for the reader: title, author, up to two tags, rating
 * stars, read count, chapter count with a completed or ongoing badge, a synopsis trimmed to fit
 * the space left, and an add-to-shelf button. Callers store a book with setBook, register a
 * listener, then call updateUI, which fills the views and ends by calling changeTheme to color
 * everything from the current reader page style. changeTheme can be called alone when the style
 * changes. The listener is told through delayed onCoverShown calls when the view attaches, after
 * an add-to-shelf tap, and after an explicit theme change.
 */
package com.daltedex.literaturemodule.book.read.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity

import com.daltedex.extensions.postDelayedOnLifecycle
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.dialog.BookSynopsisDialog
import com.daltedex.literaturemodule.book.read.readerpage.local.PageStyle
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.NumberFormatUtils
import com.daltedex.literaturemodule.utils.RoundCornerTransform
import com.daltedex.literaturemodule.utils.TextFitter

import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil

import java.math.BigDecimal

import kotlin.collections.getOrNull
import kotlin.ranges.coerceAtLeast
import kotlin.text.toFloatOrNull

import kotlinx.android.synthetic.main.layout_book_cover.view.*

class ReaderBookCoverView(context: Context, attrs: AttributeSet?, defStyle: Int) : ConstraintLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        inflate(context, R.layout.layout_book_cover, this)
        // Gives the cover container the full screen height so the page fills the reader viewport;
        // the cast means the view must be created with an Activity context, and a non-positive
        // height keeps the layout's own value.
        val screenHeight = ScreenUtil.getScreenSize(this.context as Activity)[1]
        if (screenHeight > 0) {
            coverContainer.also {
                it.layoutParams = coverContainer.layoutParams.apply {
                    this.height = screenHeight
                }
            }
        }
    }

    // Callbacks to the host: onCoverShown follows attach, shelf taps and theme actions, and
    // onAddToShelf is the only path by which shelving happens, since this view never changes the
    // book itself.
    interface OnBookCoverListener {
        fun onCoverShown()
        fun onAddToShelf()
    }

    // Stays null until setBook; updateUI and both click handlers do nothing without it.
    private var book: Book? = null
    private var bookCoverListener: OnBookCoverListener? = null

    fun setBook(book: Book) {
        this.book = book
    }

    fun setOnBookCoverListener(listener: OnBookCoverListener) {
        this.bookCoverListener = listener
    }

    // A listener must already be set at attach time for this to schedule anything; the callback
    // re-reads the field after 300 ms, so a listener cleared in between gets nothing.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bookCoverListener?.let {
            postDelayedOnLifecycle(300L) {
                bookCoverListener?.onCoverShown()
            }
        }
    }

    // Bounds are set to the drawable's minimum size because setCompoundDrawables, unlike its
    // intrinsic-bounds variant, draws nothing for a drawable without bounds.
    private fun getTintedDrawable(signalColor: Int, resId: Int): Drawable? {
        return DrawableUtil.tintDrawable(ResUtils.getDrawableFromContext(context, resId), signalColor)?.also {
            it.setBounds(0, 0, it.minimumWidth, it.minimumHeight)
        }
    }

    fun updateUI() {
        val book = this.book ?: return

        val isForeign = book.isWesternLanguage()

        EventReporter.reportValue("path_read_detail", "key_cover_show", "0")

        // The image is loaded only while bookImage has no drawable, so repeated updateUI calls do
        // not reload or flicker the cover; a blank or null URL leaves the view untouched.
        book.bookCoverImage?.takeIf { it.isNotBlank() }?.also {
            if (bookImage.drawable == null) {
                ImageLoader.with(context)
                        .load(it)
                        .placeholder(R.drawable.bg_head_pic)
                        .transform(RoundCornerTransform(DimenUtils.dpToPx(6)))
                        .into(bookImage)
            }
        }

        bookName.text = book.bookTitle
        bookAuthor.text = book.bookAuthor

        // The first two tags fill the two label views; a missing tag hides its view, so an empty
        // list hides both and a one-tag list hides only the second.
        val labels = book.getAllTags()
        labels.getOrNull(0)?.also {
            bookLabel_1.text = it
            bookLabel_1.visibility = View.VISIBLE
        } ?: run {
            bookLabel_1.visibility = View.GONE
        }
        labels.getOrNull(1)?.also {
            bookLabel_2.text = it
            bookLabel_2.visibility = View.VISIBLE
        } ?: run {
            bookLabel_2.visibility = View.GONE
        }

        // A missing or non-numeric rating shows 8.5; the bar gets half the score, so 8.5 gives
        // 4.25 stars on what the halving implies is a five-star scale.
        val score = book.rating?.toFloatOrNull() ?: 8.5F
        bookScore.text = score.toString()
        bookScoreStar.rating = score / 2F

        val unit = NumberFormatUtils.getUnitThreshold()
        // Popularity is divided by the unit threshold and rounded half-up to one decimal, so with
        // a threshold of 10000 a popularity of 123456 becomes 12.3456 and is shown as 12.3.
        val readCount = BigDecimal(book.popularity.toDouble() / unit).setScale(1, BigDecimal.ROUND_HALF_UP).toDouble()
        bookRead.text = NumberFormatUtils.formatDouble(readCount)

        bookChapter.text = book.bookChapterNumber.toString()
        if (book.bookIsFinished == 1) {
            bookChapterName.text = ResUtils.getString(R.string.joy_reader_051)
            bookChapterName.setBackgroundResource(R.drawable.shape_book_chapter_completed)
        } else {
            bookChapterName.text = ResUtils.getString(R.string.joy_reader_050)
            bookChapterName.setBackgroundResource(R.drawable.shape_book_chapter_ongoing)
        }

        val screenSize = ScreenUtil.getScreenSize(context as Activity)
        val contentWidth = (screenSize[0] - DimenUtils.dpToPx(40)).toFloat()
        // Synopsis space is the screen height minus a fixed 555 dp of other content; for example a
        // 2000 px screen at density 3 leaves 2000 - 1665 = 335 px.
        var bookSynopsisHeight = screenSize[1] - DimenUtils.dpToPx(555)
        //书名是否一行
        val bookNameIsOneLine = TextFitter.isWithinLines(bookName, book.bookTitle, contentWidth, isForeign, 1)
        // Continuing the example, a one-line title takes 69 px more, leaving 266, and visible
        // labels take 72 px, leaving 194; label 1 must already be set above for this check to see
        // it.
        bookSynopsisHeight -= if (bookNameIsOneLine) DimenUtils.dpToPx(23) else 0
        //书籍标签是否显示
        bookSynopsisHeight -= if (bookLabel_1.visibility == View.VISIBLE) DimenUtils.dpToPx(24) else 0

        // Integer division by a 21 dp row height, 194 / 63 in the example, gives 3 lines;
        // coerceAtLeast keeps at least one line when the remaining space is zero or negative.
        val bookSynopsisRow = bookSynopsisHeight / DimenUtils.dpToPx(21)
        val bookSynopsisMaxRow = bookSynopsisRow.coerceAtLeast(1)

        bookSynopsisContent.maxLines = bookSynopsisMaxRow
        bookSynopsisContent.text = book.bookDesc

        // The synopsis-more button opens the full title and description in a dialog only when the
        // host is a FragmentActivity, and reads the current book at tap time.
        if (TextFitter.isWithinLines(bookSynopsisContent, book.bookDesc, contentWidth, isForeign, bookSynopsisMaxRow)) {
            bookSynopsisMore.visibility = View.VISIBLE
            bookSynopsisMore.setOnClickListener {
                val book = this.book ?: return@setOnClickListener
                (context as? FragmentActivity)?.supportFragmentManager?.also {
                    BookSynopsisDialog.show(it, book.bookTitle, book.bookDesc)
                }
            }
        } else {
            bookSynopsisMore.visibility = View.GONE
        }

        // Shelved books show only the added marker; otherwise the add button is shown and its
        // click listener is set on each updateUI.
        if (book.shelfed) {
            bookShelfAdd.visibility = View.GONE
            bookShelfAdded.visibility = View.VISIBLE
        } else {
            bookShelfAdded.visibility = View.GONE
            bookShelfAdd.visibility = View.VISIBLE
            bookShelfAdd.setOnClickListener {
                val book = this.book ?: return@setOnClickListener
                // Guards a tap on a book whose shelfed flag is already true, since the button
                // stays visible until updateUI runs again.
                if (book.shelfed) {
                    return@setOnClickListener
                }
                bookCoverListener?.onAddToShelf()
                postDelayedOnLifecycle(300L) {
                    bookCoverListener?.onCoverShown()
                }
            }
        }

        // Passing false applies colors without scheduling the extra onCoverShown callback.
        changeTheme(false)
    }

    // Every text, tag background, divider, star and icon color derives from one primary color: a
    // fixed gray in night style, otherwise the style's font color.
    fun changeTheme(isAction: Boolean) {
        val readerSettings = ReaderSettings.getInstance()
        val pageStyle = readerSettings.pageStyle
        val isNight = pageStyle == PageStyle.NIGHT

        background = ResUtils.getDrawable(pageStyle.bgRes)
        val bgColor = ResUtils.getColorFromContext(context, pageStyle.bgColor)
        val bgColorTransparent = ColorUtils.setAlphaComponent(bgColor, 0)

        val drawerTextPrimaryColor = if (isNight) Color.parseColor("#B1B1B1") else ResUtils.getColorFromContext(context, pageStyle.fontColor)
        // Alpha levels are fractions of 255 matching the suffixes: 0.08 gives 20, 0.20 gives 51,
        // 0.30 gives 77, 0.60 gives 153, 0.70 gives 179 and 0.80 gives 204.
        val drawerTextPrimaryColor_0_08 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 20)
        val drawerTextPrimaryColor_0_20 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 51)
        val drawerTextPrimaryColor_0_30 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 77)
        val drawerTextPrimaryColor_0_60 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 153)
        val drawerTextPrimaryColor_0_70 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 179)
        val drawerTextPrimaryColor_0_80 = ColorUtils.setAlphaComponent(drawerTextPrimaryColor, 204)

        bookName.setTextColor(drawerTextPrimaryColor)
        bookAuthor.setTextColor(drawerTextPrimaryColor)
        getTintedDrawable(drawerTextPrimaryColor, R.drawable.ic_book_author)?.also {
            bookAuthor.setCompoundDrawables(it, null, null, null)
        }

        bookLabel_1.setTextColor(drawerTextPrimaryColor_0_80)
        bookLabel_2.setTextColor(drawerTextPrimaryColor_0_80)
        bookLabel_1.background = DrawableUtil.createRoundRectDrawable(drawerTextPrimaryColor_0_08, 12)
        bookLabel_2.background = DrawableUtil.createRoundRectDrawable(drawerTextPrimaryColor_0_08, 12)

        bookDivider.setBackgroundColor(drawerTextPrimaryColor_0_20)

        bookScore.setTextColor(drawerTextPrimaryColor)
        bookScoreStar.progressTintList = ColorStateList.valueOf(drawerTextPrimaryColor)
        bookScoreStar.progressBackgroundTintList = ColorStateList.valueOf(drawerTextPrimaryColor_0_30)
        bookScoreName.setTextColor(drawerTextPrimaryColor_0_70)

        bookRead.setTextColor(drawerTextPrimaryColor)
        bookReadUnit.setTextColor(drawerTextPrimaryColor)
        bookReadName.setTextColor(drawerTextPrimaryColor_0_70)

        bookChapter.setTextColor(drawerTextPrimaryColor)
        bookChapterUnit.setTextColor(drawerTextPrimaryColor)

        bookChapterName.alpha = if (isNight) 0.8f else 1f

        bookSynopsis.setTextColor(drawerTextPrimaryColor)
        bookSynopsisContent.setTextColor(drawerTextPrimaryColor_0_80)

        bookSynopsisMore.setTextColor(drawerTextPrimaryColor_0_80)
        // The more button's background runs from a transparent copy of the page color into the
        // solid page color, so the synopsis text behind it fades out under the button.
        bookSynopsisMore.background = DrawableUtil.createGradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,
                bgColor, bgColor, bgColorTransparent, 0)

        bookShelfAdded.setTextColor(drawerTextPrimaryColor_0_60)
        getTintedDrawable(drawerTextPrimaryColor, R.drawable.ic_book_cover_added)?.also {
            bookShelfAdded.setCompoundDrawables(it, null, null, null)
        }

        // Only an explicit theme action reports onCoverShown, and only when a listener was set at
        // call time, with the 300 ms delay used by the other callbacks.
        if (isAction) {
            bookCoverListener?.apply {
                postDelayedOnLifecycle(300L) {
                    bookCoverListener?.onCoverShown()
                }
            }
        }
    }

}
