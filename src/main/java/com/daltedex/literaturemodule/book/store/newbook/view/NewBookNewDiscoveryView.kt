/*
 * Shows up to ten books in a two-column grid, with a refresh button that pages through a longer
 * list. bind keeps the full list in blockBooks and copies it into books, the pool of books not yet
 * shown. Each refreshBooks call shows the next ten from the pool and moves them into shownBooks.
 * Once ten or fewer remain, it pads that remainder with the earliest shown books and rebuilds the
 * pool from the full list. Taps on items record an event, track a click and open the detail page.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.stat.event.EventTracker
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator

class NewBookNewDiscoveryView : ConstraintLayout {
    private lateinit var adapter: DiscoveryAdapter
    private val rowCount = 5
    private val columnCount = 2
    /**
     * The pool of books not yet shown in this cycle; it shrinks as pages are shown.
     */
    private lateinit var books: ArrayList<Book>
    /**
     * The books already shown in this cycle, in order. bind does not clear this list.
     */
    private val shownBooks: ArrayList<Book> = ArrayList()
    /**
     * The full list from the last bind whose books were non-null.
     */
    private lateinit var blockBooks: List<Book>

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_new_book_new_discovery, this)
        setupRecyclerView(findViewById(R.id.rv_store_books))
    }

    constructor(context: Context) : this(context, null)

    fun bind(entity: NewBookEntity2?) {
        if (entity == null) {
            visibility = View.GONE
            return
        }
        val index = entity.type
        val books = entity.books
        if (books != null) {
            // The copy into books lets refreshBooks remove items without touching the entity's
            // list.
            blockBooks = books
            this.books = ArrayList()
            this.books.addAll(books)
            if (books.isEmpty()) {
                visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tv_title_hot).text = entity.title
                refreshBooks()
            }
        }
        // The check is needed because blockBooks and books are assigned only when entity.books is
        // non-null, and refreshBooks reads both.
        findViewById<TextView>(R.id.tv_refresh).setOnClickListener {
            if (entity.books != null)
                refreshBooks()
        }
    }

    private fun openBookDetail(position: Int) {
        val book = adapter.data[position] as Book
        EventTracker.record(
            "path_new_book_page", "key_new_book_page_click",
            "discovery_click_${book.bookId}"
        )
        book.ntuModel.route = NtuRoute.DETAIL.value
        NtuActionTracer.track(NtuAction.CLICK, book.bookId, book.ntuModel)
        BookNavigator.openBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = GridLayoutManager(context, columnCount)
        recyclerView.itemAnimator = null
        recyclerView.isNestedScrollingEnabled = false
        adapter = DiscoveryAdapter(ArrayList())
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> openBookDetail(position) }
    }

    // Shows the next page of books; once the unshown pool runs short it is topped up from the last page and refilled
    private fun refreshBooks() {
        if (blockBooks.isNotEmpty()) {
            if (blockBooks.size > rowCount * columnCount) {
                // With 23 books, the first two calls show books 0 to 9 and then 10 to 19, leaving
                // 3 in the pool and 20 in shownBooks.
                if (books.size > rowCount * columnCount) {
                    val subList = books.toList().subList(0, rowCount * columnCount)
                    subList.forEach {
                        books.remove(it)
                        shownBooks.add(it)
                    }
                    adapter.setNewData(subList)
                } else {
                    // The pool is short. Books 20 to 22 are shown, followed by the first seven
                    // shown books (0 to 6), to make ten.
                    val newList = ArrayList<Book>()
                    newList.addAll(books.subList(0, books.size))
                    val reshownBooks = shownBooks.toList().subList(0, rowCount * columnCount - newList.size)
                    newList.addAll(reshownBooks)
                    adapter.setNewData(newList)
                    books.clear()
                    // The new pool is the full list minus the books just reshown, so 7 to 22
                    // remain. shownBooks then restarts with 0 to 6, and the next page is 7 to 16.
                    books.addAll(blockBooks)
                    books.removeAll(reshownBooks)
                    shownBooks.clear()
                    shownBooks.addAll(reshownBooks)
                }
            } else {
                // Ten or fewer books fit on one page, so each refresh shows the same full list.
                adapter.setNewData(blockBooks)
            }
        }else{
            adapter.setNewData(blockBooks)
        }
    }

}
