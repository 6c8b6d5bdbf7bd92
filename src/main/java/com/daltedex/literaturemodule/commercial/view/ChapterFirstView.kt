/*
 * A popup overlay, inflated from layout_chapter_first, that shows a book's cover, its author and a
 * description with one word highlighted, and reports show and click events with the book and
 * chapter ids. The first call to show builds this content. Later calls only report the event and
 * make the view visible again, keeping the earlier book's text, author and cover. The close icon
 * and action button hide the view through dismiss. updateStyle repaints the mask gradient from the
 * reader's page style and does nothing while the style is unchanged.
 */
package com.daltedex.literaturemodule.commercial.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.TypefaceCache
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.ReaderSettings
import com.daltedex.literaturemodule.data.db.entity.Book
import app.util.dimen.DimenUtils
import app.util.json.DrawableUtil

class ChapterFirstView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), View.OnClickListener {

    /**
     * Set at the end of the first show; later shows skip rebuilding the content.
     */
    private var shown: Boolean = false
    /**
     * Both ids are stored on each show so that dismiss can include them in its click event.
     */
    private var bookId: Int = 0
    private var chapterId: Int = 0

    init {
        inflate(context, R.layout.layout_chapter_first, this)
        findViewById<AppCompatImageView>(R.id.popClose).setOnClickListener(this)
        findViewById<ManropeBoldTextView>(R.id.popAction).setOnClickListener(this)
        // popContainer gets this listener too, which makes it clickable, but onClick has no branch
        // for its id, so a tap on it does nothing.
        findViewById<ConstraintLayout>(R.id.popContainer).setOnClickListener(this)
    }

    /**
     * -1 matches no enum ordinal, so the first updateStyle call always paints the mask.
     */
    private var pageStyleOrdinal: Int = -1

    fun show(book: Book, chapterId: Int) {
        bookId = book.bookId.toInt()
        this.chapterId = chapterId
        // Reported on every call, including calls that reuse the existing content.
        EventReporter.reportPath(
            "free_chapter_pop_show",
            mapOf(
                "bookid" to bookId,
                "chapterid" to this.chapterId
            )
        )
        if (shown) {
            visibility = View.VISIBLE
            return
        }
        val fullDesc = ResUtils.getString2(R.string.joy_reader_056)
        val hyperWord = ResUtils.getString2(R.string.joy_reader_057)
        // indexOf returns -1 when the highlight word is not in the description, and then no span
        // is applied.
        val hyperStart = fullDesc.indexOf(hyperWord)
        findViewById<ManropeRegularTextView>(R.id.popSubTitle).run {
            lineHeight = if (LanguageManager.isEnglishOrSpanish()) {
                DimenUtils.dpToPx(25)
            } else {
                DimenUtils.dpToPx(28)
            }
        }
        findViewById<ManropeRegularTextView>(R.id.popSubTitle).text = SpannedString(
            SpannableStringBuilder().apply {
                append(fullDesc)
                if (hyperStart >= 0) {
                    // Covers hyperStart up to hyperStart + length, so a 6-character word found at
                    // index 10 colors characters 10 to 15.
                    setSpan(
                        ForegroundColorSpan(Color.parseColor("#FF7900")),
                        hyperStart,
                        hyperStart + hyperWord.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    // The TypefaceSpan constructor that takes a Typeface needs API 28 (P); older
                    // devices get the colored word without the bold font.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setSpan(
                            TypefaceSpan(TypefaceCache.getTypeface("fonts/Manrope_Bold.ttf")),
                            hyperStart,
                            hyperStart + hyperWord.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }
        )
        book.bookCoverImage?.takeIf { it.isNotBlank() }?.also {
            // The image request is started only while popAvatar has no drawable.
            if (findViewById<AppCompatImageView>(R.id.popAvatar).drawable == null) {
                ImageLoader.with(context).asBitmap()
                    .load(it)
                    .placeholder(R.drawable.bg_head_pic)
                    .apply(RequestOptions().centerCrop())
                    .into(
                        object : BitmapImageViewTarget(findViewById<AppCompatImageView>(R.id.popAvatar)) {
                            // Wraps the loaded bitmap in a drawable with 10dp rounded corners
                            // instead of showing the square bitmap.
                            override fun setResource(resource: Bitmap?) {
                                val bitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.resources, resource)
                                bitmapDrawable.cornerRadius = DimenUtils.dpToPx(10F).toFloat()
                                findViewById<AppCompatImageView>(R.id.popAvatar).setImageDrawable(
                                    bitmapDrawable
                                )
                            }
                        }
                    )
            }
        }
        findViewById<ManropeRegularTextView>(R.id.popAuthor).text = book.bookAuthor
        shown = true
        visibility = View.VISIBLE
    }

    /**
     * Only the close icon and the action button lead to dismiss; any other id, or a null view, is
     * ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.popClose -> dismiss("close")
            R.id.popAction -> dismiss("button")
        }
    }

    /**
     * The GONE check means each hide reports one click event, and a second call on a hidden view
     * does nothing. The default action "other" is for callers outside the click handler.
     */
    fun dismiss(action: String = "other") {
        if (visibility != View.GONE) {
            visibility = View.GONE
            EventReporter.reportPath(
                "free_chapter_pop_click",
                mapOf(
                    "bookid" to bookId,
                    "chapterid" to chapterId,
                    "action" to action
                )
            )
        }
    }

    fun updateStyle() {
        val style = ReaderSettings.instance.pageStyle
        // Returns early when the current style's ordinal matches the one last painted.
        if (style.ordinal == pageStyleOrdinal) {
            return
        }
        // style.bgColor is a color resource id, resolved against this view's context.
        val bgColor = ContextCompat.getColor(context, style.bgColor)
        findViewById<View>(R.id.popMask).background = DrawableUtil.createGradient(
            GradientDrawable.Orientation.BOTTOM_TOP,
            bgColor,
            0,
            0
        )
        // Stored only after painting, so a later call with the same style returns early.
        pageStyleOrdinal = style.ordinal
    }
}
