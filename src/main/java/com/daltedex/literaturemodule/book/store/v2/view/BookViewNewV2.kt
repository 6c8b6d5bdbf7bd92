/*
 * Shows one book as a card inflated from layout_book_new_v2 and opens the book's detail page when
 * it is tapped. bindBook fills the title, description, rating text, a half-corner cover with an
 * unlock-ticket mark, the exclusive label, up to two tags and a status line, and stores the book
 * for onClick. setRightLabel can restyle the right label after binding. Every child lookup passes
 * through findCachedView's map, which is created on first use.
 */
package com.daltedex.literaturemodule.book.store.v2.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.view.textview.DDinProSemiBoldTextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.view.BookCoverView
import java.util.HashMap

class BookViewNewV2 @JvmOverloads constructor(context: Context, attributeSet: AttributeSet?)
    : ConstraintLayout(context, attributeSet), View.OnClickListener {

    /**
     * Holds the last bound book and is null until bindBook runs, so a tap before that does
     * nothing.
     */
    private var book: Book? = null
    private var viewCache: HashMap<Int, View>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_book_new_v2, this)
    }

    override fun onClick(view: View?) {
        book?.let {
            // The detail route is set on the book's own ntuModel before recording, so the click
            // event and the detail entrance both carry it.
            it.ntuModel.route = NtuRoute.DETAIL.value
            ReadingRecorder.recordReadAction(
                action = NtuAction.CLICK,
                bookId = it.bookId,
                ntuModel = it.ntuModel
            )
            ActivityLauncher.startBookDetail(context, BookDetailEntrance(it.bookId, it.bookTitle
                    ?: "", it.ntuModel))
        }
    }

    fun bindBook(book: Book, isSingleTag: Boolean) {
        this.book = book
        findCachedView(R.id.tv_book_name)?.let { (it as TextView).text = book.bookTitle }
        findCachedView(R.id.tv_book_summarize)?.let { (it as TextView).text = book.bookDesc?.trim() }
        // The rating string is shown exactly as stored, with no format resource applied.
        findCachedView(R.id.book_score_like)?.let { (it as DDinProSemiBoldTextView).text = book.rating }
        findCachedView(R.id.bv_book_cover)?.let {
            (it as BookCoverView).loadHalfCornerCover(book.bookCoverImage)
            // UnlockTicketDelegate decides whether the mark appears, and its answer is passed to
            // the cover's setUnlockTicketVisible.
            UnlockTicketDelegate.showNewBookMark(book) { isShow ->
                it.setUnlockTicketVisible(isShow)
            }
        }
        if (1 == book.isExclusive) {
            findCachedView(R.id.tv_right_label)?.let { (it as TextView).visibility = View.VISIBLE }
        } else {
            findCachedView(R.id.tv_right_label)?.let { (it as TextView).visibility = View.GONE }
        }
        // Both tags are hidden first, so a reused card never shows the previous book's tags. Each
        // one reappears only when this book supplies a value.
        findCachedView(R.id.tv_tag1)?.let { (it as TextView).visibility = View.GONE }
        findCachedView(R.id.tv_tag2)?.let { (it as TextView).visibility = View.GONE }
        if (!TextUtils.isEmpty(book.bookBClassificationName)) {
            findCachedView(R.id.tv_tag1)?.let { (it as TextView).visibility = View.VISIBLE }
            findCachedView(R.id.tv_tag1)?.let { (it as TextView).text = book.bookBClassificationName }
        }
        // Only the first tag counts, and a null or blank name keeps tv_tag2 hidden.
        book.bookTags?.getOrNull(0)?.let { tag ->
            tag.name?.takeUnless { it.isBlank() }?.let { name ->
                findCachedView(R.id.tv_tag2)?.let { (it as TextView).visibility = View.VISIBLE }
                findCachedView(R.id.tv_tag2)?.let { (it as TextView).text = name }
            }
        }

        // The status line is built only when isSingleTag is false. bookIsFinished equal to 1 gives
        // joy_detail_010, and any other value gives joy_detail_011. Then " · " and the formatted
        // popularity are added if that text is non-empty. Otherwise tv_tag gets an empty string.
        val tagBuilder = StringBuilder()
        if (!isSingleTag) {
            val name = if (book.bookIsFinished == 1) {
                R.string.joy_detail_010
            } else {
                R.string.joy_detail_011
            }
            tagBuilder.append(ResUtils.getString2(name))
            val readNum = CountFormatUtils.formatLongDetail(book.popularity.toLong())
            if (readNum.isNotEmpty()) {
                tagBuilder.append(" · ").append(readNum)
            }
        }
        findCachedView(R.id.tv_tag)?.let { (it as TextView).text = tagBuilder.toString() }
        setOnClickListener(this)
        // The cover shares the card's listener, so a tap on the cover opens the detail page too.
        findCachedView(R.id.bv_book_cover)?.setOnClickListener(this)
    }

    /**
     * This changes what bindBook set on tv_right_label, and bindBook resets the label's visibility
     * from isExclusive, so call this after bindBook. bgColor is passed to setBackgroundResource
     * and must be a resource id, while textColor is used as a color value.
     */
    fun setRightLabel(visible: Int, content: String, textColor: Int, bgColor: Int) {
        findCachedView(R.id.tv_right_label)?.let { (it as TextView).visibility = visible }
        findCachedView(R.id.tv_right_label)?.let { (it as TextView).text = content }
        findCachedView(R.id.tv_right_label)?.let { (it as TextView).setTextColor(textColor) }
        findCachedView(R.id.tv_right_label)?.let { (it as TextView).setBackgroundResource(bgColor) }
    }

    // Caches view lookups by id; a missing view yields null
    fun findCachedView(id:Int):View?{
        if(viewCache==null){
            viewCache=HashMap()
        }
        // A null result is stored as null, so an id with no view is looked up again on every call.
        if(viewCache!![id]==null){
            viewCache!![id]=findViewById(id)
        }
        return viewCache!![id]
    }

}
