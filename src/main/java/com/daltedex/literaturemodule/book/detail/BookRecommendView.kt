/*
 * Holds one hot-recommend entry and supplies exposure recording for it, built from the layout's
 * cover image and the view's book.
 */
package com.daltedex.literaturemodule.book.detail

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.BookRecordHelper
import com.daltedex.literaturemodule.record.ExposureRecorder
import com.daltedex.literaturemodule.record.RecorderProvider
import com.daltedex.literaturemodule.view.BookCoverView
import kotlinx.android.synthetic.main.holder_book_hot_recommend.view.*

class BookRecommendView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), RecorderProvider {

    // Passed to every recorder made by getRecorderHelper; it starts null.
    private var book: Book? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.holder_book_hot_recommend, this)
    }

    // Builds a fresh helper on each call instead of reusing one.
    override fun getRecorderHelper(): ExposureRecorder {
        val cover: BookCoverView = holder_book_recommend_book_img
        return BookRecordHelper(cover, book)
    }
}
