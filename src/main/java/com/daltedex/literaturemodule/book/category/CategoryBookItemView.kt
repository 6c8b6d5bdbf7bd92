/*
 * Draws one book row in a category list. setBookData fills the holder's views from a CategoryBook,
 * showing the cover, title, description, rating, up to two tags, a status label and a top-three
 * badge, and it keeps the book for exposure reporting. When onExposed fires, it records a SHOW
 * action for that stored book through ReadingRecorder, and getRecorderHelper ties exposure
 * tracking to the cover view. Set showTopThreeLabel and setShowUpdateTime before setBookData,
 * because both are read only while binding.
 */
package com.daltedex.literaturemodule.book.category

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.BookTextUtils
import com.daltedex.literaturemodule.record.ExposureListener
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.record.ViewRecordHelper
import com.daltedex.literaturemodule.utils.CountFormatUtils
import com.daltedex.literaturemodule.view.BookCoverView
import kotlinx.android.synthetic.main.category_book_item_layout.view.*

class CategoryBookItemView
@JvmOverloads
constructor(context: Context, set: AttributeSet?) : ConstraintLayout(context, set), RecorderProvider, ExposureListener {

    // When false, the ranking badge is hidden for every position.
    var showTopThreeLabel = true
    // Picks the second part of the status label: the update date when true, the formatted
    // popularity otherwise.
    private var showUpdateTime = false
    private var bookData: CategoryBook? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.category_book_item_layout, this)
    }

    // The books argument is ignored, so exposure is recorded only for the book bound last, and
    // nothing is recorded if that was null.
    override fun onExposed(books: MutableList<Int>) {
        bookData?.run {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, bookId, ntuModel)
        }
    }

    // Each call builds a new helper that pairs the cover view with this view as the exposure
    // listener.
    override fun getRecorderHelper(): ExposureRecorder? {
        return ViewRecordHelper(book_cover, this)
    }

    fun setShowUpdateTime(showUpdate: Boolean) {
        showUpdateTime = showUpdate
    }

    fun setBookData(holder: BaseViewHolder, book: CategoryBook?) {
        // Stored before the null check, so binding null clears the exposure target but leaves the
        // earlier book's text and images on screen.
        bookData = book
        if (book == null) return
        // A missing cover path loads nothing instead of throwing.
        holder.getView<BookCoverView>(R.id.book_cover).loadCover(book.bookCoverImage)
        holder.setText(R.id.tv_book_name, book.bookTitle)
        holder.setText(R.id.tv_book_desc, book.bookDesc)
        holder.setText(R.id.tv_book_grade, "${book.rating}分")
        // Both tag views are hidden first, so a recycled row does not keep tags from an earlier
        // book, and each tag reappears only if its value exists.
        holder.setGone(R.id.tv_tag1, false)
        holder.setGone(R.id.tv_tag2, false)
        book.bookBClassificationName?.let {
            holder.setGone(R.id.tv_tag1, true)
            holder.setText(R.id.tv_tag1, it)
        }

        // Only the first tag is used, and a blank name keeps the second tag hidden.
        book.bookTags?.getOrNull(0)?.name?.let {
            if (it.isNotBlank()) {
                holder.setGone(R.id.tv_tag2, true)
                holder.setText(R.id.tv_tag2, it)
            }
        }
        BookTextUtils.setVisibilityByState(holder.getView(R.id.tv_right_label1), book.isExclusive)
        val label = StringBuilder().apply {
            append(ResUtils.getString2(if (book.bookIsFinished == 1) R.string.a_00002 else R.string.a_00001))
            val extra = (if (showUpdateTime) {
                // Keeps the text before the first space, so a value written as a date, a space and
                // a time shows only the date.
                book.bookLatestUpdateTime?.split(" ")?.get(0)
            } else {
                CountFormatUtils.formatIntLabel(book.popularity)
            })

            // A null or blank extra leaves just the finished or ongoing text, without the
            // separator.
            if (!extra.isNullOrBlank()) {
                append(" · ")
                append(extra)
            }
        }
        holder.setText(R.id.tv_tag, label)

        if (showTopThreeLabel) {
            // The badge follows the adapter position at bind time: positions 1 to 3 get their
            // numbered icon, and position 0 or anything above 3 hides it.
            when (holder.adapterPosition) {
                1 -> {
                    holder.setImageResource(R.id.iv_top_three, R.drawable.ic_category_no_1)
                    holder.setGone(R.id.iv_top_three, true)
                }
                2 -> {
                    holder.setImageResource(R.id.iv_top_three, R.drawable.ic_category_no_2)
                    holder.setGone(R.id.iv_top_three, true)
                }
                3 -> {
                    holder.setImageResource(R.id.iv_top_three, R.drawable.ic_category_no_3)
                    holder.setGone(R.id.iv_top_three, true)
                }
                else -> {
                    holder.setGone(R.id.iv_top_three, false)
                }
            }

        } else {
            holder.setGone(R.id.iv_top_three, false)

        }
    }


}
