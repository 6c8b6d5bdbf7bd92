/*
 * Inflates a fixed layout into a LinearLayout and fills a title plus up to three book slots from a
 * NewBookEntity2. bind first hides all three BookViewNew slots, then shows and binds one slot for
 * each book found at index 0, 1 and 2, so a two-book list leaves the third slot hidden and books
 * past index 2 are ignored. The "more" text opens BookNavigator.openMore with the position given
 * to bind.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.book.store.v2.view.BookViewNew
import com.daltedex.literaturemodule.global.BookNavigator

class NewBookBestRecommendView:LinearLayout {
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_new_book_best_recommend, this)
    }

    fun bind(entry: NewBookEntity2,position: Int){
        findViewById<TextView>(R.id.tv_title).text = entry.title
        // Hiding every slot first matters when a view is bound again with fewer books; otherwise a
        // slot filled by an earlier bind would stay visible with stale data.
        findViewById<BookViewNew>(R.id.holder_book1).visibility = View.GONE
        findViewById<BookViewNew>(R.id.holder_book2).visibility = View.GONE
        findViewById<BookViewNew>(R.id.holder_book3).visibility = View.GONE
        entry.books?.getOrNull(0)?.let {
            val holder = findViewById<BookViewNew>(R.id.holder_book1)
            holder.visibility = View.VISIBLE
            holder.bind(it)
        }
        entry.books?.getOrNull(1)?.let {
            val holder = findViewById<BookViewNew>(R.id.holder_book2)
            holder.visibility = View.VISIBLE
            holder.bind(it)
        }
        entry.books?.getOrNull(2)?.let {
            val holder = findViewById<BookViewNew>(R.id.holder_book3)
            holder.visibility = View.VISIBLE
            holder.bind(it)
        }
        // The listener is replaced on each bind, so the click always passes the position from the
        // latest bind.
        findViewById<TextView>(R.id.tv_more).setOnClickListener {
            BookNavigator.openMore(context, position)
        }
    }
}
