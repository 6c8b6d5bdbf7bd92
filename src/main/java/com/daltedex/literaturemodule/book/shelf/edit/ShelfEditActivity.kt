/*
 * Hosts the shelf edit screen, a grid of shelf books that the user selects one by one, selects or
 * clears all at once, and deletes after confirming. initViews asks the presenter for the shelf
 * books using the entrance's booId, and showEditBooks loads the result into ShelfEditAdapter. Each
 * selection change comes back through onBookSelected, and initJoinPoints then recolors the delete
 * button and relabels the select-all control from the adapter's state. Delete opens
 * DeleteShelfBookHintFragment, whose confirmation calls onEditModeChanged to take the selected
 * books out of the adapter and hand them to the presenter. exitEditMode reports the removed ids to
 * BookShelfManager and closes the screen once no books are left.
 */
package com.daltedex.literaturemodule.book.shelf.edit

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.mvp.activity.BaseMvpFragmentActivity
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.ToastUtils
import com.daltedex.library.view.TitleBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.contract.ShelfEditView
import com.daltedex.literaturemodule.book.shelf.contract.ShelfPresenter
import com.daltedex.literaturemodule.book.shelf.presenter.BookShelfPresenter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import kotlinx.android.synthetic.main.act_shelf_edit.*

class ShelfEditActivity : BaseMvpFragmentActivity<ShelfPresenter>(), ShelfEditView, EditModeListener, BookSelectListener {

    
    // Created in initData; the !! uses elsewhere depend on initData having run before any
    // selection callback or presenter result arrives.
    private var adapter: ShelfEditAdapter? = null
    private var titleBar: TitleBar? = null

    override fun getPresenterClass(): Class<out ShelfPresenter> {
        return BookShelfPresenter::class.java
    }

    override fun getLayoutResId(): Int {
        return R.layout.act_shelf_edit
    }

    override fun onBookSelected(book: Book) {
        initJoinPoints()
    }

    private fun initJoinPoints() {
        // With nothing selected, the delete button is dimmed and its listener removed, so it
        // cannot open the confirmation dialog.
        if (adapter!!.hasSelected()) {
            act_shelf_edit_delete.setTextColor(Color.WHITE)
            act_shelf_edit_delete.setOnClickListener(this)
        } else {
            act_shelf_edit_delete.setTextColor(Color.parseColor("#7FFFFFFF"))
            act_shelf_edit_delete.setOnClickListener(null)
        }
        // The label is joy_shelf_023 while every book is selected and joy_shelf_009 otherwise; an
        // empty list counts as all selected.
        act_shelf_edit_all.text = ResUtils.getString2(
                if (adapter!!.isAllSelected()) R.string.joy_shelf_023
                else R.string.joy_shelf_009)
    }

    override fun exitEditMode() {
        val books = adapter!!.getBooks()
        // getRemovedIds holds every id removed since the adapter was created, not only the last
        // batch.
        BookShelfManager.onBooksRemoved(adapter!!.getRemovedIds())
        // Only an emptied shelf shows the toast and closes the screen.
        if (books.isEmpty()) {
            ToastUtils.showToast(getString(R.string.joy_shelf_024))
            finish()
        }
    }

    override fun onEditModeChanged() {
        // removeSelectedBooks has already dropped these books from the adapter's list; the
        // presenter receives the removed books.
        presenter?.updateBooks(adapter!!.removeSelectedBooks())
    }

    override fun showEditBooks(books: List<Book>) {
        adapter!!.updateData(books)
        initJoinPoints()
    }

    override fun initViews() {
        val entrance = intent.getSerializableExtra("entrance") as? ShelfEditEntrance
        // Without an entrance extra, -1 is passed as the book id.
        presenter?.fetchShelfBooks(entrance?.booId ?: -1L)
    }

    override fun initData() {
        QMUIStatusBarHelper.setStatusBarLightMode(this)
        titleBar = findViewById(R.id.titlebarWhite)
        titleBar?.run {
            setTitle(getString(R.string.joy_shelf_007))
            setLeftImageVisible(false)
            setRightText(getString(R.string.joy_shelf_008))
            setRightTextOnClickListener { finish() }
        }
        val recyclerView = findViewById<RecyclerView>(R.id.act_shelf_edit_recycler)
        findViewById<View>(R.id.act_shelf_edit_all).setOnClickListener(this)
        adapter = ShelfEditAdapter()
        adapter!!.setCallBack(this)

        // 屏幕高宽比小于1.3时每行6本，否则3本
        val screenWidth = ScreenUtil.getScreenWidth()
        val screenHeight = ScreenUtil.getScreenHeight()
        // Example: a 1080 by 1920 screen gives 1.78, so 3 columns; a 1600 by 1200 screen gives
        // 0.75, so 6 columns. If either size is not positive, the grid falls back to 3 columns.
        val spanCount = if (screenWidth > 0 && screenHeight > 0 && (screenHeight.toFloat() / screenWidth.toFloat()) < 1.3f) 6 else 3

        val layoutManager = GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false)
        // With no item animator, selection rebinds and removals redraw without animation.
        recyclerView.itemAnimator = null
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(ItemSpacingDecoration())
        recyclerView.adapter = adapter
        EventReporter.reportValue("path_shelf", "key_shelf", "show_edit_page")

    }


    override fun onViewClick(view: View) {
        when (view.id) {
            R.id.act_shelf_edit_all -> {
                adapter?.let {
                    if (it.isAllSelected()) {
                        it.clearAll()
                    } else {
                        it.selectAll()
                    }
                    initJoinPoints()
                }
            }
            R.id.act_shelf_edit_delete -> {
                if (!adapter!!.hasSelected()) return
                // The dialog is added under its class name as tag, with state loss allowed, and
                // this activity serves as its EditModeListener.
                supportFragmentManager.beginTransaction()
                        .add(DeleteShelfBookHintFragment.newInstance(this), DeleteShelfBookHintFragment::class.java.simpleName)
                        .commitAllowingStateLoss()
                EventReporter.reportValue("path_shelf", "key_shelf", "click_remove_book")
            }
        }
    }


    // Adds 15dp to the left and right of every cell and no vertical gap.
    class ItemSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.top = 0
            outRect.bottom = 0
            outRect.left = DensityUtils.dp2px(15f)
            outRect.right = DensityUtils.dp2px(15f)
        }
    }
}
