/*
 * Screen showing a three-column grid of books recommended for the book whose id arrives in the
 * intent. initData asks the presenter for recommendations, and the books come back through
 * showBooks. showBooks replaces the adapter items, refreshes the grid and records a SHOW action
 * for each book. initView wires the back and more buttons and sets up the RecyclerView, whose
 * decoration pads the outer columns.
 */
package com.daltedex.literaturemodule.book.shelf

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.dialer.base.account.user.UserInfoManager
import com.daltedex.library.mvp.activity.BaseMvpAppCompatActivity
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.view.adapter.BaseMultiTypeAdapter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.adapter.recommend.OffShelfRecommendAdapter
import com.daltedex.literaturemodule.book.shelf.contract.RecommendPresenter
import com.daltedex.literaturemodule.book.shelf.contract.ShelfView
import com.daltedex.literaturemodule.book.shelf.presenter.OffShelfPresenter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.utils.Ntu
import me.drakeet.multitype.Items

class OffShelfActivity : BaseMvpAppCompatActivity<RecommendPresenter>(), ShelfView {

    companion object

    private val adapter = BaseMultiTypeAdapter()

    override fun registerPresenter(): Class<out RecommendPresenter> {
        return OffShelfPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_off_shelf
    }

    override fun initData() {
        super.initData()
        // A gender of -1 is sent as 0, and any other value passes through unchanged.
        val gender = if (UserInfoManager.getGender() == -1) 0 else UserInfoManager.getGender()
        val ntu = Ntu.buildNtuCode(Ntu.Entrance.READ_FINISH, Ntu.Layout.DOUBLE_3R, 0)
        val nid = Ntu.generateTrackingId(Ntu.Entrance.READ_FINISH, Ntu.Layout.DOUBLE_3R)
        // Sends a one-element id array; a missing intent or extra gives id 0.
        val bookIds = longArrayOf(intent?.getLongExtra("key_book_id", 0L) ?: 0L)
        presenter?.requestRecommendBooks(gender, ntu, nid, bookIds)
    }

    override fun initView() {
        super.initView()
        findViewById<AppCompatImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_more)?.setOnClickListener {
            goToBookStore()
        }
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val gridlayoutManager = GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false)
        // Every item spans one cell, so each full row holds exactly three books.
        gridlayoutManager.spanSizeLookup = SingleSpanSizeLookup()
        findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            setHasFixedSize(false)
            layoutManager = gridlayoutManager
            addItemDecoration(GridItemDecoration())

        }
        // Registers the Book binder before the adapter is attached, so that Book items can be
        // bound once the list lays out.
        adapter.registerBinder(Book::class.java, OffShelfRecommendAdapter())
        findViewById<RecyclerView>(R.id.recycler_view)?.adapter = adapter
    }

    override fun showEmpty() {

    }

    override fun showBooks(books: List<Book>) {
        showBookList(books)
    }

    private fun showBookList(books: List<Book>) {
        // Replaces all items rather than appending, so an empty list clears the grid and records
        // nothing.
        adapter.updateItems(Items().apply {
            addAll(books)
        })
        adapter.notifyDataSetChanged()
        books.forEach {
            ReadingRecorder.recordReadAction(NtuAction.SHOW, it.bookId, it.ntuModel)
        }
    }

    private fun goToBookStore() {
        ActivityLauncher.openHomeTabSlide(1)
    }

    class SingleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            return 1
        }
    }

    class GridItemDecoration : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // This must match the GridLayoutManager's span count of 3, or the padding lands on the
            // wrong columns. All four offsets are reset first, so the middle column, which sets
            // nothing, ends up with zero padding.
            val spanCount = 3
            //上下左右
            outRect.left = 0
            outRect.top = 0
            outRect.right = 0
            outRect.bottom = 0

            // The column comes from the position. For example, position 3 gives 0 and gets 25dp on
            // the left, 5 gives 2 and gets 25dp on the right, and 4 is the middle column. A
            // NO_POSITION of -1 gives -1 in Kotlin, matches no branch and leaves all offsets at
            // zero.
            when (position % spanCount) {
                0 -> {
                    outRect.left = DensityUtils.dp2px(25f)
                    outRect.right = DensityUtils.dp2px(0f)
                }
                1 -> {
                }
                2 -> {
                    outRect.left = DensityUtils.dp2px(0f)
                    outRect.right = DensityUtils.dp2px(25f)
                }
            }
        }
    }
}
