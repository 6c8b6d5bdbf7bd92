/*
 * Shows a grid of up to rowCount × columnCount book covers under a title. The init block inflates
 * the layout and sets up the RecyclerView, which also creates the adapter. bindData therefore must
 * not run before construction finishes. bindData hides the view on null data or an empty list, and
 * otherwise passes the books through showBooks, which trims them to the grid size.
 * PromotionAdapter draws each cell and logs a SHOW event each time a cell is bound. A tap on a
 * cell goes to openBookDetail, which finds the book by adapter position, records the click and
 * opens the detail screen.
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
import com.daltedex.library.analytics.event.EventTracker
import com.daltedex.library.utils.DimenUtil
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.StringResources
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator
import com.daltedex.literaturemodule.view.BookCoverView
import kotlinx.android.synthetic.main.layout_new_book_recent_promotion.view.*

class NewBookRecentPromotionView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null
) : ConstraintLayout(context, attr) {

  // rowCount × columnCount caps how many books are shown; with 2 × 4 that is 8. columnCount also
  // sets the grid span and the spacing math.
  private var rowCount: Int = 2
  private var columnCount: Int = 4
  // Assigned in setupRecyclerView during init; any access before that throws
  // UninitializedPropertyAccessException.
  private lateinit var mAdapter: PromotionAdapter

  init {
    // Inflating first is required so rv_store_books exists before setupRecyclerView looks it up
    // and creates mAdapter.
    View.inflate(context, R.layout.layout_new_book_recent_promotion, this)
    findViewById<RecyclerView>(R.id.rv_store_books).setupRecyclerView()
  }

  fun bindData(data: NewBookEntity2?, first: Boolean = false) {
    if (data == null) {
      visibility = GONE
      return
    }
    when (data.type) {
      else -> {

      }
    }

    // If books is null, this block is skipped, so the view keeps its previous visibility, title
    // and items.
    data.books?.let {
      // An empty list also hides the view. A non-empty list shows it again.
      if (it.isEmpty()) {
        visibility = GONE
        return
      }
      visibility = VISIBLE
      tv_title_hot.text = data.title
      showBooks(it)
    }
  }

  private fun showBooks(books: List<Book>) {
    if (books.isNotEmpty()) {
      // Example: 10 books with a 2 × 4 grid gives maxSize 8, so the adapter receives subList(0,
      // 8), a view onto the caller's list.
      val maxSize = rowCount * columnCount
      if (books.size > maxSize) {
        mAdapter.setNewData(books.subList(0, maxSize))
      } else {
        mAdapter.setNewData(books)
      }
    }
  }

  private fun RecyclerView.setupRecyclerView() {
    this.layoutManager = GridLayoutManager(context, columnCount)
    // horizontal space left over after the columns of covers
    val space = ScreenUtil.getScreenWidth() - columnCount * DimenUtil.dp2px(65f) - DimenUtil.dp2px(20)
    this.addItemDecoration(GridSpaceItemDecoration(space - 20, columnCount))
    // With no item animator, replacing the list via setNewData redraws the cells without change
    // animations.
    this.itemAnimator = null
    this.isNestedScrollingEnabled = false
    mAdapter = PromotionAdapter(ArrayList())
    adapter = mAdapter
    // The position from the click is used directly as an index into mAdapter.data.
    mAdapter.setOnItemClickListener { _, _, position ->
      openBookDetail(position)
    }
  }

  private fun openBookDetail(position: Int) {
    val book = mAdapter.data[position]
    EventTracker.record("path_new_book_page",
      "key_new_book_page_click", "promotion_click_${book.bookId}")

    // This sets the route on the book's own ntuModel, so both the CLICK event and the detail
    // entrance carry it. Later SHOW events from convert carry it as well.
    book.ntuModel.route = NtuRoute.DETAIL.value
    NtuActionTracer.track(NtuAction.CLICK, book.bookId, book.ntuModel)

    // A null title is passed as an empty string.
    BookNavigator.toBookDetail(context, BookDetailEntrance(book.bookId, book.bookTitle ?: "", book.ntuModel))
  }

  private class PromotionAdapter(data: List<Book>) :
      BaseQuickAdapter<Book, BaseViewHolder>(R.layout.item_new_book_new_promotion, data) {

    override fun convert(helper: BaseViewHolder, item: Book?) {
      item?.let {
        // This runs on every bind of the cell, so rebinding the same book logs SHOW again.
        NtuActionTracer.track(NtuAction.SHOW, item.bookId, item.ntuModel)
        // Only isExclusive == 1 shows the label. With GONE, a hidden label takes no space.
        helper.getView<TextView>(R.id.tv_right_label).visibility =
          if (item.isExclusive == 1) View.VISIBLE else View.GONE

        (helper.getView<BookCoverView>(R.id.bv_book_cover)).apply {
          loadCover(item.bookCoverImage)
          // The cover's shadow is hidden again on every bind, after the cover starts loading.
          findViewById<ImageView>(R.id.iv_shadow).visibility = View.GONE
        }
        helper.getView<TextView>(R.id.tv_name).text = item.bookTitle
        helper.getView<TextView>(R.id.tv_rate).text =
          String.format(StringResources.getString(R.string.book_score), item.rating)
      }
    }
  }
}
