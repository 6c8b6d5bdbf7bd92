/*
 * Card that shows one recommended book. bindBook fills the cover, exclusive label, title,
 * recommendation text, score, rank row and up to two tags. It also sets a click that records the
 * action and opens the reader. The book it keeps is read by onExposed, which records a show action
 * when the ViewRecordHelper (this view acting as both view and listener) reports exposure, so
 * exposure records nothing until bindBook has run.
 */
package com.daltedex.literaturemodule.book.store.v3.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.AbsoluteSizeSpan
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.StringUtil
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewRecordHelper
import kotlinx.android.synthetic.main.item_recommend_book_in_bidu_tab.view.*

class BiDuRecommendBookView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
        RecorderProvider, ExposureListener {

    // Null until bindBook runs, and onExposed skips recording while it is null.
    private var book: Book? = null

    init {
        inflate(context, R.layout.item_recommend_book_in_bidu_tab, this)
    }

    fun bindBook(book: Book) {
        this.book = book

        // This path-test event is sent only when either EzUtil flag is on.
        if (EzUtil.instance.isDebugEnabled() || EzUtil.instance.isReleaseEnabled()) {
            EventReporter.reportValue("path_test", "bidu_rec_show", book.ntuModel.ntu)
        }

        // The cover view keeps the loaded URL in its tag so the same image is not loaded twice
        val coverUrl = book.bookCoverImage
        val lastCoverUrl = vBookCover.tag as? String
        // A missing or empty tag always forces a load, even when the URL is unchanged.
        if (StringUtil.isEmpty(lastCoverUrl) || coverUrl != lastCoverUrl) {
            vBookCover.tag = null
            vBookCover.loadCover(coverUrl)
            vBookCover.tag = coverUrl
        }

        // Only the exact value 1 shows the label; every other value hides it.
        if (book.isExclusive == 1) {
            tvBookLabel?.visibility = View.VISIBLE
        } else {
            tvBookLabel?.visibility = View.GONE
        }
        tvBookName.text = book.bookTitle
        // Null or empty recommendation words fall back to the book description.
        tvRecommendText.text = book.bookRecommendWords?.takeIf { it.isNotEmpty() } ?: book.bookDesc

        // A rating of 8.5 gives "8.5分" with only 分 at 12dp; start is read before the append so the
        // span covers just that character.
        tvBookScore.text = SpannableStringBuilder().run {
            append(book.rating.toString())
            val start = length
            append("分")
            setSpan(AbsoluteSizeSpan(12, true), start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            SpannedString(this)
        }

        // The rank row is shown only for rankNo 1 to 50 inclusive; null details or any other rank
        // hides it.
        book.details?.takeIf { it.rankNo in 1..50 }?.run {
            EventReporter.reportPath("wnjx_rank", mapOf("action" to "show", "bookid" to book.bookId))
            llRank.visibility = View.VISIBLE
            // For example, rankNo 3 gives "第3名".
            tvRankNum.text = "第${this.rankNo}名"
            tvRank.text = "${this.rankLabelName}${this.rankTitle}"
            llRank.setOnClickListener(RankClickListener(book,this))
        } ?: run {
            llRank.visibility = View.GONE
        }

        // The order is the non-blank classification name first, then each non-null tag name, and
        // it decides which two tags appear.
        val tagList = mutableListOf<String>().apply {
            book.bookBClassificationName?.takeIf { it.isNotBlank() }
                    ?.also { add(book.bookBClassificationName!!) }
            book.bookTags?.forEach {
                it.name?.let { name -> add(name) }
            }
        }

        // Two or more tags show the first two, one tag shows only tvTag, and none hides both
        // views.
        if (tagList.size >= 2) {
            tvTag.visibility = View.VISIBLE
            tvTag.text = tagList[0]
            tvTag2.visibility = View.VISIBLE
            tvTag2.text = tagList[1]
        } else {
            if (tagList.isEmpty()) {
                tvTag.visibility = View.GONE
            } else {
                tvTag.visibility = View.VISIBLE
                tvTag.text = tagList[0]
            }
            tvTag2.visibility = View.GONE
        }
        // A null cpkg is stored as an empty string on the shared ntuModel, which both the click
        // and exposure records then use.
        book.ntuModel.cpkg = book.cpkg ?: ""
        this.setOnClickListener {
            // The route is written onto the book's own ntuModel at click time, so the reader
            // entrance receives it.
            book.ntuModel.route = NtuRoute.READER.value
            ReadingRecorder.recordReadAction(NtuAction.CLICK, book.bookId, book.ntuModel)
            ActivityLauncher.startReader(context, BookReadEntrance(bookId = book.bookId, ntuModel = book.ntuModel))
        }
    }

    // A new ViewRecordHelper is built on each call.
    override fun getRecorderHelper(): ExposureRecorder = ViewRecordHelper(this, this)


    override fun onExposed(visibleIds: MutableList<Int>) {
        book?.let {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }
}
