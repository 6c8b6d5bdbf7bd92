/*
 * Small view helpers for book screens: one writes a book's formatted word count into a TextView,
 * the other sets visibility from an integer state.
 */
package com.daltedex.literaturemodule.book

import android.view.View
import android.widget.TextView
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.utils.CountFormatUtils

object BookTextUtils {
    fun setBookWordsNum(textView: TextView, book: Book?){
        // A null book leaves the current text unchanged.
        if (book != null) {
            textView.text = CountFormatUtils.formatLongDetail(book.book_words_num_orig)
        }
    }

    fun setVisibilityByState(viewText: TextView, state: Int){
        // State 0 hides the view but keeps its space; any state other than 0 or 1 leaves
        // visibility as it was.
        when(state) {
            0 -> viewText.visibility = View.INVISIBLE
            1 -> viewText.visibility = View.VISIBLE
        }
    }
}
