/*
 * Shows up to six books, two rows of three, in a grid for one block of the new-book page. The
 * constructor inflates the layout and sets up the RecyclerView with a MustReadAdapter. bind hides
 * the view for a null entity or an empty list; otherwise it sets the title and passes the books to
 * updateBooks, which cuts them to six. A tap on a grid item records an event, tracks a click and
 * opens the book's detail page. The adapter tracks a SHOW action every time it binds an item.
 */
package com.daltedex.literaturemodule.book.store.newbook.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.stat.event.EventTracker
import com.daltedex.library.utils.DimenUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.view.BookCoverView

class NewBookMustReadView : ConstraintLayout {
    private val rowCount = 2
    private val columnCount = 3
    private lateinit var adapter: MustReadAdapter

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.layout_new_book_must_read, this)
        setupRecyclerView(findViewById(R.id.rv_store_books))
    }

    constructor(context: Context) : this(context, null)

    /**
     * When entity.books is null, neither visibility nor the adapter data changes, so whatever an
     * earlier bind showed stays on screen.
     */
    fun bind(entity: NewBookEntity2?) {
        if (entity == null) {
            visibility = View.GONE
            return
        }
        val index = entity.type
        val books = entity.books
        if (books != null) {
            if (books.isEmpty()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_title_hot).text = entity.title
                updateBooks(books)
            }
        }
    }

    private fun openBookDetail(position: Int) {
        // The position indexes adapter.data, which is the list most recently passed to setNewData.
        val book = adapter.data[position] as Book
        EventTracker.record(
            "path_new_book_page", "key_new_book_page_click",
            "hot_click_${book.bookId}"
        )
        // The route is set on the book's ntuModel before tracking, so both the click event and the
        // detail entrance carry the detail route.
        book.ntuModel.route = NtuRoute.DETAIL.value
        NtuActionTracer.track(NtuAction.CLICK, book.bookId, book.ntuModel)
        BookNavigator.openBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = GridLayoutManager(context, columnCount)
        // Screen width minus three 92dp covers and a 20dp margin. For example, at a density of 3
        // on a 1080px screen this is 1080 - 828 - 60 = 192, and 172 goes to the decoration.
        val spaceDistance=(ScreenUtil.getScreenWidth() - columnCount * DimenUtil.dpToPx(92f) - DimenUtil.dpToPxInt(20))
        recyclerView.addItemDecoration(
            SpaceItemDecoration(
                spaceDistance - 20,
                columnCount
            )
        )
        // With no item animator, setNewData swaps the items without change animations.
        recyclerView.itemAnimator = null
        // The grid does not take part in nested scrolling, so scrolling is left to the parent.
        recyclerView.isNestedScrollingEnabled = false
        adapter = MustReadAdapter(ArrayList())
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> openBookDetail(position) }
    }

    private fun updateBooks(books: List<Book>) {
        if (books.isNotEmpty()) {
            // With eight books, only the first six, indices 0 to 5, reach the adapter.
            if (books.size > rowCount * columnCount)
                adapter.setNewData(books.subList(0, rowCount * columnCount))
            else adapter.setNewData(books)
        }
    }


    private class MustReadAdapter(list: List<Book>) :
        BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_new_book_hot_must_read, list) {
        override fun convert(helper: BaseViewHolder, item: Book?) {
            item?.also {
                // convert runs each time an item is bound, so SHOW can be tracked more than once
                // for the same book.
                NtuActionTracer.track(NtuAction.SHOW, it.bookId, it.ntuModel)
                helper.getView<TextView>(R.id.tv_right_label).visibility =
                    if (it.isExclusive == 1) View.VISIBLE else View.GONE
                helper.getView<BookCoverView>(R.id.bv_book_cover).also { view ->
                    view.loadCover(it.bookCoverImage)
                    view.findViewById<ImageView>(R.id.iv_shadow).visibility = View.GONE
                }
                helper.getView<TextView>(R.id.tv_name).text = it.bookTitle
                // The rating is placed into the book_score format string.
                helper.getView<TextView>(R.id.tv_rate).text =
                    String.format(StringResources.getString(R.string.book_score), it.rating)
            }
        }
    }
}
