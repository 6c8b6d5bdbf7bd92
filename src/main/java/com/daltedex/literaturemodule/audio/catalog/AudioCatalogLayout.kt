/*
 * Builds the audio catalog panel: a header with book details, a chapter RecyclerView fed by
 * AudioCatalogAdapter, and an AudioFastScroller bound to the same layout manager. bindBook fills
 * the header, then bindChapters marks the current chapter and each chapter's unlock state before
 * handing a copy of the list to the adapter. The callback is stored last. setAudioId and the order
 * toggle update curReadPosition, which showWithBlur uses to scroll the current chapter to the top
 * before blurring the parent behind the panel.
 */
package com.daltedex.literaturemodule.audio.catalog

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.adapter.AudioCatalogAdapter
import com.daltedex.literaturemodule.audio.listener.ChapterListener
import com.daltedex.literaturemodule.audio.utils.ImageLoadHelper
import com.daltedex.literaturemodule.commercial.model.UnlockRange
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.view.BookCoverView

class AudioCatalogLayout : ConstraintLayout, View.OnClickListener {

    private val layoutManager = LinearLayoutManager(context)
    private val adapter = AudioCatalogAdapter()

    private var audioId = 0L
    private var callback: ChapterListener? = null
    /**
     * Held only while bindChapters runs and set to null afterwards. unlockRangeIndex is where the
     * next range search resumes.
     */
    private var unlockRanges: List<UnlockRange>? = null
    private var unlockRangeIndex = 0
    /**
     * -1 means no current chapter is known; showWithBlur then leaves the scroll position alone.
     */
    private var curReadPosition = -1
    private var reversed = false

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        inflate(context, R.layout.layout_audio_catalog, this)
        findViewById<RecyclerView>(R.id.acCatalogList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.acCatalogList).adapter = adapter.apply {
            // Taps are forwarded only once bindBook has set the callback; before that they are
            // dropped.
            setOnItemClickListener { _, _, position ->
                getItem(position)?.let { callback?.onChapterChanged(it) }
            }
        }
        findViewById<AudioFastScroller>(R.id.acCatalogScroller).setRecyclerView(
            findViewById(R.id.acCatalogList), layoutManager
        )
        findViewById<View>(R.id.acBookArea).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.acCatalogOrder).setOnClickListener(this)
    }

    constructor(context: Context) : this(context, null)

    // Chapters are visited in order, so the search resumes from the last matching range.
    private fun Int.isInUnlockRange(): Boolean {
        val unlockRanges = unlockRanges ?: return false
        // Example: with ranges [1..10] and [20..30], id 25 moves the index to 1, so a later id 5
        // is no longer checked against the first range and reports false.
        for (i in unlockRangeIndex..unlockRanges.lastIndex) {
            if (unlockRanges[i].contains(this)) {
                unlockRangeIndex = i
                return true
            }
        }
        return false
    }

    fun setHeadHeight(height: Int) {
        // A positive height resizes the header, while zero or a negative value hides it entirely
        // with GONE.
        if (height > 0) {
            findViewById<View>(R.id.acRootHead)
                .apply { layoutParams = layoutParams.apply { this.height = height } }
        } else {
            findViewById<View>(R.id.acRootHead).visibility = View.GONE
        }
    }

    fun bindChapters(book: Book) {
        // A book with null chapters binds an empty list.
        val orderedChapters = book.chapters ?: mutableListOf()
        unlockRangeIndex = 0
        unlockRanges = UnlockManager.getInstance().getUnlockAudioRanges(book)
        // An id set through setAudioId takes priority over the book's stored listenAudioId; 0
        // means none has been set.
        val curChapterId = audioId.takeIf { it > 0 } ?: book.listenAudioId
        orderedChapters.forEachIndexed { index, chapter ->
            if (chapter.chapterId == curChapterId) {
                chapter.isCurRead = true
                // If no chapter matches, curReadPosition keeps whatever value it had before.
                curReadPosition = index
            } else {
                chapter.isCurRead = false
            }
            // Must run after unlockRanges is loaded and unlockRangeIndex reset, because the
            // extension reads both.
            chapter.isUnlocked = chapter.chapterId.toInt().isInUnlockRange()
        }
        // Cleared so isInUnlockRange returns false outside a binding pass.
        unlockRanges = null
        adapter.setChapters(orderedChapters.toMutableList())
    }

    override fun onClick(v: View?) {
        // A second click within 600 ms of the previous one is ignored.
        if (DoubleClickChecker.isDoubleClick(600, v)) return
        when (v?.id) {
            R.id.acBookArea -> {
                callback?.onChapterUnavailable()
            }
            R.id.acCatalogOrder -> {
                reversed = !reversed
                if (reversed) {
                    findViewById<AppCompatImageView>(R.id.acCatalogOrder).setImageResource(R.drawable.audio_catalog_reverse)
                } else {
                    findViewById<AppCompatImageView>(R.id.acCatalogOrder).setImageResource(R.drawable.audio_catalog_forward)
                }
                // The index is re-read from the adapter after the toggle, so a later showWithBlur
                // scrolls to the adapter's current position.
                curReadPosition = adapter.findCurrentIndex()
            }
        }
    }

    fun bindBook(book: Book, callback: ChapterListener) {

        findViewById<BookCoverView>(R.id.acBookCover).loadHalfCornerCover(book.bookCoverImage)
        findViewById<ManropeBoldTextView>(R.id.acBookTitle).text = book.bookTitle
        findViewById<ManropeRegularTextView>(R.id.acBookAuthor).text = book.bookAuthor
        findViewById<ManropeRegularTextView>(R.id.acCatalogCount).text =
            ResUtils.formatString(R.string.joy_detail_007, book.audioChapterNumber)
        // Example: a finished book with 120 audio chapters of 120 gets the finished tag, while 100
        // of 120 still shows as ongoing.
        if (book.bookIsFinished != 0 && book.audioChapterNumber >= book.bookChapterNumber) {
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setText(R.string.joy_reader_051)
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setTextColor(Color.parseColor("#8E630A"))
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setBackgroundResource(R.drawable.shape_continue_reading_tag)
        } else {
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setText(R.string.joy_reader_050)
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setTextColor(Color.WHITE)
            findViewById<DDinProSemiBoldTextView>(R.id.acBookOngoing).setBackgroundResource(R.drawable.shape_book_chapter_ongoing)
        }

        bindChapters(book)

        // Set after bindChapters, so item clicks only reach the new listener once the chapters are
        // bound.
        this.callback = callback
    }

    fun setAudioId(id: Long, smooth: Boolean) {
        this.audioId = id
        // The adapter returns the index of the newly marked chapter, and it is kept for the next
        // showWithBlur.
        curReadPosition = adapter.markCurrentChapter(id, smooth)
    }

    fun showWithBlur(parent: View) {
        if (curReadPosition >= 0) {
            layoutManager.scrollToPositionWithOffset(curReadPosition, 0)
        }
        ImageLoadHelper.loadBlurredParent(parent, findViewById(R.id.acRootBlur))
    }
}
