/*
 * Shows one Book as a progress card with cover, title, finished status, chapter counts and an
 * update tag. bindBook stores the book and fills the views. reportShow and onContinueReadClick act
 * on that stored book and do nothing before bindBook has run. A continue-read tap reports the
 * click, records the reading start, points the book's tracking model at the reader route, records
 * the click and opens the reader.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.imageloader.transform.ImageTransformOptions
import com.daltedex.imageloader.module.ImageLoader
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.library.view.textview.ManropeRegularTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import app.util.dimen.DimenUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.serial.VirtualSerialManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.welfare.WelfareManager

class WelfareReadingBookView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * This is null until bindBook, which is what makes reportShow and onContinueReadClick do
     * nothing before then.
     */
    private var book: Book? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_welfare_reading_book, this)
    }

    fun reportShow() {
        book?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    fun bindBook(book: Book) {
        this.book = book

        // The cover is loaded only for a non-blank URL. Otherwise the image view is not touched,
        // so on a rebind it keeps whatever it showed before.
        book.bookCoverImage?.takeIf { it.isNotBlank() }?.let {
            val roundedCornerTransformation = ImageTransformOptions(context, DimenUtils.dpToPx(6f))
            roundedCornerTransformation.setCorners(true, false, true, false)
            ImageLoader.with(context).load(it).placeholder(R.drawable.bg_head_pic).transform(
                roundedCornerTransformation
            ).into(findViewById<AppCompatImageView>(R.id.bookCover))
        }

        findViewById<ManropeSemiBoldTextView>(R.id.bookTitle).text = book.bookTitle
        // Only bookIsFinished == 1 picks the finished text; any other value picks the other
        // string.
        findViewById<ManropeRegularTextView>(R.id.bookUpdate).text = if (book.bookIsFinished == 1) {
            ResUtils.getString2(R.string.joy_reader_051)
        } else {
            ResUtils.getString2(R.string.joy_reader_050)
        }
        findViewById<ManropeRegularTextView>(R.id.bookTotal).text = String.format(ResUtils.getString2(R.string.joy_detail_007), book.bookChapterNumber)
        findViewById<ManropeRegularTextView>(R.id.bookChapter).text = String.format(ResUtils.getString2(R.string.joy_welfare_007), book.readChapterId)
        // The update tag's visibility is set on every bind, so a reused view never keeps a stale
        // tag.
        if (VirtualSerialManager.isReleasedAndNotContinued(book.bookId)) {
            findViewById<DDinProSemiBoldTextView>(R.id.bookUpdateTag).visibility = View.VISIBLE
        } else {
            findViewById<DDinProSemiBoldTextView>(R.id.bookUpdateTag).visibility = View.GONE
        }
    }

    /**
     * No listener is registered in this class, so the owner must call this when the user taps to
     * continue reading.
     */
    fun onContinueReadClick() {
        book?.let {
            EventReporter.reportPath(
                "rewards_continue_read_click",
                mapOf(
                    "bookid" to it.bookId,
                    "read_chapter" to it.readChapterId,
                )
            )
            WelfareManager.recordReadingStart(it.bookId)
            // The route is written into the book's own ntuModel before the click is recorded and
            // the reader is launched, so both carry the reader route.
            it.ntuModel.route = NtuRoute.READER.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, it.bookId, it.ntuModel)
            ActivityLauncher.startReader(context, BookReadEntrance(it.bookId,
                ntuModel = it.ntuModel))
        }
    }
}
