/*
 * Shows one book list page: a header with the list's cover, name and description, then one row for
 * each book that has a title. It also reports which books came into view and how far the list has
 * scrolled. initView builds the RecyclerView and the adapter, and initData fills it; onResume
 * rebuilds the items and resets exposure tracking. Visible items are reported once after the first
 * layout that follows a reset, then again each time scrolling stops. shownSids stops a book from
 * being recorded as shown twice between resumes.
 */
package com.daltedex.literaturemodule.book.store.booklist

import android.text.TextUtils
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.ReadingRecorder
import com.daltedex.library.app.AppMaster
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.DensityUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.DataWrapper
import com.daltedex.literaturemodule.global.DataWrapperKind
import com.daltedex.literaturemodule.utils.ExposureHelper

class BookListFragment : BaseMvpFragment<MvpBinder>(), MvpContract {

    /**
     * Set by initData; onResume resets exposure tracking only once this is true.
     */
    private var dataLoaded = false
    private var bookList: BookListBean? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: BookListAdapter? = null
    private var callback: OnProgressListener? = null
    /**
     * Copied into every book row as its third element, and BookViewHolder reports it as the
     * position in its click event.
     */
    private var page: Int = 1
    /**
     * Read and cleared by the custom layout manager on its next layout pass, so one reset gives
     * one report.
     */
    private var needsExposureCheck: Boolean = true
    private val shownSids: MutableList<String> = mutableListOf()

    companion object {
        // The bean, listener and page are kept only in fields, and buildItems returns nothing
        // while the listener or bean is null.
        fun newInstance(books: BookListBean, callback: OnProgressListener, page: Int): BookListFragment {
            val fragment = BookListFragment()
            fragment.bookList = books
            fragment.callback = callback
            fragment.page = page
            fragment.needsExposureCheck = true
            return fragment
        }
    }

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_book_list
    }

    override fun initData() {
        // Needs initView to have run first, because the adapter is created there.
        adapter!!.setData(buildItems(bookList))
        dataLoaded = true
    }

    override fun initView() {
        recyclerView = requireView().findViewById(R.id.frag_book_list_recycler)
        adapter = BookListAdapter()
        layoutManager = LinearLayoutManager(context)
        layoutManager?.orientation = RecyclerView.VERTICAL

        recyclerView!!.let {
            it.setHasFixedSize(false)
            // This layout manager is the one the list uses. After each layout pass it clears the
            // flag before reporting, so a reset gives one report and not one per relayout.
            it.layoutManager = object : LinearLayoutManager(context) {
                override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State) {
                    super.onLayoutChildren(recycler, state)
                    if (needsExposureCheck) {
                        needsExposureCheck = false
                        ExposureHelper.reportVisibleItems(it, this, exposureListener)
                    }

                }
            }
            it.adapter = adapter

            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // The cast holds because the manager installed above extends
                        // LinearLayoutManager.
                        val currentLayoutManager = it.layoutManager as LinearLayoutManager
                        try {
                            ExposureHelper.reportVisibleItems(it, currentLayoutManager, exposureListener)
                        } catch (e: RuntimeException) {
                            // exposure reporting is best-effort
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val offset = it.computeVerticalScrollOffset()
                    // The ratio is the scroll offset over 130dp in pixels. For example, an offset
                    // of 195px at 1.5 density (195px for 130dp) gives 1.0, and half that gives
                    // 0.5. The value is not clamped, so scrolling past 130dp gives values above 1.
                    val alpha = (offset.toFloat() * 1.0F) / (DensityUtils.dp2px(130F)).toFloat()
                    callback!!.onProgressChanged(alpha)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Clearing the recorded sids means books shown again after a resume are recorded as shown
        // again.
        if (dataLoaded) {
            shownSids.clear()
            needsExposureCheck = true
        }
        // The items are rebuilt from the same bean on every resume, and setData replaces the
        // adapter's whole list.
        adapter!!.setData(buildItems(bookList))
    }

    /**
     * Returns the header followed by one row for each titled book. Each row wraps the list
     * [listener, book, page] with kind BookList. For example, three books, one with an empty
     * title, give three items: the header and two rows. A missing listener, bean or book list
     * gives an empty list.
     */
    private fun buildItems(bean: BookListBean?): MutableList<DataWrapper> {
        val list = mutableListOf<DataWrapper>()
        if (callback == null) return list
        if (bean == null) return list
        if (bean.bookListAllBookInfo == null) return list
        list.add(DataWrapper(bean, DataWrapperKind.BookListImg))
        // One wrapper instance is shared by all rows.
        val callbackData: DataWrapper = DataWrapper(callback!!, DataWrapperKind.BookListCall)
        for (bookListBookInfo in bean.bookListAllBookInfo) {
            // TextUtils.isEmpty is true for both null and empty titles, so those books get no row.
            if (TextUtils.isEmpty(bookListBookInfo.bookTitle)) continue
            val holderData: MutableList<DataWrapper> = mutableListOf(
                    callbackData,
                    DataWrapper(bookListBookInfo, DataWrapperKind.BookListBook),
                    DataWrapper(page, DataWrapperKind.BookList))
            list.add(DataWrapper(holderData, DataWrapperKind.BookList))
        }
        return list
    }

    /**
     * Counts no header or tail rows and never reports a boundary hit. Items are looked up through
     * the adapter, so the positions match the adapter's list.
     */
    private val exposureListener = object : ExposureHelper.ExposureCallback<DataWrapper> {
        override fun isBelowBoundary(view: View): Boolean {
            return false
        }

        override fun onViewAttached(viewItem: View) {
        }

        override fun getHeaderCount(): Int {
            return 0
        }

        override fun onError(e: Exception) {
        }

        override fun isAboveBoundary(view: View): Boolean {
            return false
        }

        override fun onFinished() {
        }

        override fun getBottomPadding(): Int =
                ResUtils.getDimensionPixelSizeFromContext(AppMaster.getInstance().mainAppContext, R.dimen.px_100)

        // each book is reported as shown only once until the page is resumed again
        override fun onItemExposed(item: DataWrapper) {
            // Only book rows are handled; the header has kind BookListImg and is ignored.
            if (item.kind == DataWrapperKind.BookList) {
                val items = item.value
                // mutableListOf creates an ArrayList, so rows from buildItems pass this check.
                // Index 1 holds the book wrapper in the order that buildItems uses.
                if (items is ArrayList<*>) {
                    val bookItem = items[1]
                    if (bookItem is DataWrapper) {
                        val book = bookItem.value
                        if (book is Book) {
                            // Books are deduplicated by their tracking sid rather than by bookId.
                            if (!shownSids.contains(book.ntuModel.sid)) {
                                ReadingRecorder.recordReadAction(NtuAction.SHOW, book.bookId, book.ntuModel)
                                shownSids.add(book.ntuModel.sid)
                            }
                        }
                    }
                }
            }
        }

        override fun getItem(i: Int): DataWrapper? {
            return adapter?.getItem(i)
        }

        override fun getTailCount(): Int = 0
    }
}
