/*
 * Recommendation card for one book in the audio flow. bind stores the book and source, fills the
 * cover, title, description, up to two tag labels and the shelf button, and makes the whole card
 * clickable. Tapping the card opens audio reading through StoreReadHelper, and the like button
 * adds the book to the shelf; both report listen_recommend_page_click with the stored source and
 * book id. Clicks do nothing until bind has run, because both paths return while book is null.
 */
package com.daltedex.literaturemodule.audio.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.store.StoreReadHelper
import com.daltedex.literaturemodule.book.store.model.StyledBookLabel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.view.BookCoverView
import com.daltedex.literaturemodule.view.BookLabelView

class AudioTrailerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs), View.OnClickListener {

    private var book: Book? = null
    private var source: String? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_audio_trailer, this)
    }

    fun bind(book: Book, source: String) {
        this.book = book
        this.source = source

        findViewById<BookCoverView>(R.id.bookCover).loadHalfCornerCover(book.bookCoverImage)
        findViewById<BookCoverView>(R.id.bookCover).setAudioIconVisible(book.supportAudio == 1)
        findViewById<ManropeBoldTextView>(R.id.bookName).text = book.bookTitle
        findViewById<ManropeRegularTextView>(R.id.bookSummarize).text = book.bookDesc
        updateLabels()
        updateLikeButton()
        setOnClickListener(this)
        // showLongRecommend acts as a once-only marker on the Book object: the SHOW action is
        // recorded on the first bind, then the flag is set so rebinding the same instance records
        // nothing.
        if (book.showLongRecommend == null) {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
            book.showLongRecommend = true
        }
    }

    private fun updateLabels() {
        val labels = book?.getAllTags()
        // Only the first two tags are shown. For example, a single tag makes label 1 visible and
        // hides label 2, and a null or empty list hides both.
        val label1 = labels?.getOrNull(0)?.let { StyledBookLabel(7, text = it) }
        val label2 = labels?.getOrNull(1)?.let { StyledBookLabel(7, text = it) }
        if (label1 != null) {
            findViewById<BookLabelView>(R.id.bookLabel_1).apply {
                visibility = View.VISIBLE
                bindTag("store", label1, false)
            }
        } else {
            findViewById<BookLabelView>(R.id.bookLabel_1).visibility = View.GONE
        }
        if (label2 != null) {
            findViewById<BookLabelView>(R.id.bookLabel_2).apply {
                visibility = View.VISIBLE
                bindTag("store", label2, false)
            }
        } else {
            findViewById<BookLabelView>(R.id.bookLabel_2).visibility = View.GONE
        }
    }

    private fun updateLikeButton() {
        val like = findViewById<AppCompatImageView>(R.id.bookLike)
        // An already shelved book gets the filled icon and no listener; otherwise the button
        // listens for the add-to-shelf tap.
        if (book?.shelfed == true) {
            like.setOnClickListener(null)
            like.setImageResource(R.drawable.search_like)
        } else {
            like.setOnClickListener(this)
            like.setImageResource(R.drawable.search_unlike)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bookLike -> {
                val book = book ?: return
                trackRecommendClick("like", null)
                BookShelfManager.addShelf(book)
                // Switches the button to the liked state immediately and drops its listener, so
                // repeated taps cannot add the book again.
                findViewById<AppCompatImageView>(R.id.bookLike).apply {
                    setOnClickListener(null)
                    setImageResource(R.drawable.search_like)
                }
            }
            else -> {
                val book = book ?: return
                // The callback's value from toAudioRead becomes the event's type field.
                StoreReadHelper.toAudioRead(book, context) {
                    trackRecommendClick("book", it)
                }
            }
        }
    }

    private fun trackRecommendClick(action: String, type: Int?) {
        EventReporter.reportPath(
            "listen_recommend_page_click",
            mutableMapOf<String, Any>().apply {
                // A missing source is sent as an empty string and a missing book as id 0. type is
                // added only when non-null, so the like event carries no type.
                put("source", source ?: "")
                put("action", action)
                put("bookid", book?.bookId ?: 0L)
                if (type != null) {
                    put("type", type)
                }
            }
        )
    }
}
