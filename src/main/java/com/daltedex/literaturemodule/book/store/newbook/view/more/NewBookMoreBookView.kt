/*
 * A card view that inflates its own layout, passes a bound Book to the nested BookViewNew, and
 * keeps that book for exposure recording. getRecorderHelper builds a new BookViewRecorder on every
 * call from this view and the last bound book, which is still null if bindBook has not run yet.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.more

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.v2.view.BookViewNew
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.record.BookViewRecorder
import com.daltedex.literaturemodule.record.ExposureRecorder as RecorderHelper
import com.daltedex.literaturemodule.record.RecorderProvider as Recordable

class NewBookMoreBookView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), Recordable{

    private var book: Book? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.new_book_more_book_view, this)
    }

    fun bindBook(bean: Book) {
        this.book = bean
        findViewById<BookViewNew>(R.id.book_view).bind(bean)
    }

    override fun getRecorderHelper(): RecorderHelper {
        return BookViewRecorder(this, book)
    }
}
