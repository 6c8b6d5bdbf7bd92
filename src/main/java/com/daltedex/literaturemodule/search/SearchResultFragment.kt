/*
 * Shows search output in a RecyclerView whose rows are BookCityEntity items tagged with numeric
 * type codes, which SearchResultAdapter uses to render them. Callers fill the list through one of
 * three show methods, and each one replaces the rows and scrolls to the top. showError instead
 * swaps an error page into the resultError container. Between initView and onDestroyView the
 * fragment is registered with BookShelfManager, so adding a book to the shelf updates matching
 * rows.
 */
package com.daltedex.literaturemodule.search

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.library.utils.CustomToastUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.book.store.v2.data.BookCityEntity
import com.daltedex.literaturemodule.data.BaseEntity
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.base.page.ErrorFragment
import com.daltedex.literaturemodule.global.base.page.PageListener
import com.daltedex.literaturemodule.search.adapter.SearchResultAdapter
import com.daltedex.literaturemodule.search.bean.SearchPredictBean
import com.daltedex.literaturemodule.utils.FragmentUtils
import kotlinx.android.synthetic.main.frag_search_result.*

class SearchResultFragment : BaseMvpFragment<MvpBinder>(), MvpContract, IBookShelfListener, PageListener {

    companion object {
        /**
         * The listener lives only in a field and not in the fragment arguments, so a recreated
         * fragment has none, and onPageResumed then falls back to the parent fragment or the
         * activity.
         */
        fun create(listener: OnRetryListener?): SearchResultFragment {
            return SearchResultFragment().also {
                it.listener = listener
            }
        }
    }

    interface OnRetryListener {
        fun onRetryRequested()
    }

    private var listener: OnRetryListener? = null
    private val adapter: SearchResultAdapter by lazy {
        SearchResultAdapter()
    }

    override fun getPresenterClass(): Class<ModelBoundPresenter> = ModelBoundPresenter::class.java

    override fun getLayoutId(): Int = R.layout.frag_search_result

    override fun initView() {
        // The synthetic view reference is null when no view exists, hence the safe calls here and
        // in the show methods.
        resultRecycler?.apply {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = null
            adapter = this@SearchResultFragment.adapter
        }
        BookShelfManager.addListener(this, this)
    }

    override fun onEditModeChanged(isEdit: Boolean) {
        super.onEditModeChanged(isEdit)
    }

    fun clearResults() {
        adapter.setNewData(null)
        resultRecycler?.scrollToPosition(0)
    }

    fun showError() {
        // childFragmentManager fails on a fragment that is not attached, hence the early return.
        if (!isAdded) return
        resultError?.visibility = View.VISIBLE
        // This fragment is handed to the error page as its PageListener.
        FragmentUtils.replaceFragment(childFragmentManager, R.id.resultError, ErrorFragment.create(this))
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        super.onBooksRemoved(bookIds)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        BookShelfManager.removeListener(this)
    }

    override fun onPageResumed() {
        (listener ?: parentFragment as? OnRetryListener ?: activity as? OnRetryListener)?.onRetryRequested()
    }

    override fun onBookAdded(bookId: Long, chapterId: Long) {
        // Every matching book is marked as shelved, and pos ends as the index of the last match. A
        // value of -1 means the book is not listed, so no refresh or toast follows. The cast
        // assumes every adapter item is a BookCityEntity.
        var pos = -1
        adapter.data.forEachIndexed { index, entity ->
            (entity as BookCityEntity).book?.let {
                if (bookId == it.bookId) {
                    it.shelfed = true
                    pos = index
                }
            }
        }
        if (pos >= 0) {
            adapter.notifyItemChanged(pos)
            // The toast shows only while the fragment is resumed, so shelf changes made from
            // elsewhere stay silent.
            if (isResumed) {
                CustomToastUtils.showIconToast(context, getString(R.string.joy_store_009), R.drawable.ic_added_to_lib)
            }
        }
    }

    fun showSearchResult(result: List<Book>, koc: List<Book>?, source: String, keyword: String, logId:String?) {
        resultError?.visibility = View.GONE
        // pos ends as the index of the type 1 row. It is 0 without koc, and 1 when a type 0 row
        // holding all koc books comes first. For example, two koc books and three results give the
        // rows [0, 1, r, r, r] with pos 1 and a count of 3.
        var pos = 0
        val rows = mutableListOf<BookCityEntity>()
        if (koc != null && koc.isNotEmpty()) {
            rows.add(
                    BookCityEntity().apply {
                        type = 0
                        books = koc
                    }
            )
            pos = 1
        }
        rows.add(BookCityEntity().apply {
            type = 1
        })

        result.forEach { book ->
            BookCityEntity().apply {
                type = if (book.isKocResult) 3 else 2
                this.book = book
            }.also {
                rows.add(it)
            }
        }
        adapter.setSearchData(source, keyword, logId, result.size, pos, rows)
        resultRecycler?.scrollToPosition(0)
    }

    fun showSearchResultWithHeader(source: String, keyword: String, logId: String?, koc: List<Book>?) {
        resultError?.visibility = View.GONE
        // pos stays 3 unless koc is non-empty, in which case a type 7 row follows the type 6 row
        // and pos becomes 2. For example, two koc books give the rows [6, 7, 2, 2] with pos 2,
        // while null or empty koc gives just [6] with pos 3.
        var pos = 3
        val rows = mutableListOf<BookCityEntity>()
        rows.add(BookCityEntity().apply {
            type = 6
        })
        if (koc != null && koc.isNotEmpty()) {
            rows.add(
                    BookCityEntity().apply {
                        type = 7
                    }
            )
            pos = 2
        }
        koc?.forEach { book ->
            BookCityEntity().apply {
                type = 2
                this.book = book
            }.also {
                rows.add(it)
            }
        }
        adapter.setSearchData(source, keyword, logId, 0, pos, rows)
        resultRecycler?.scrollToPosition(0)
    }

    fun showRecommendResult(source: String, keyword: String, result: List<SearchPredictBean>) {
        resultError?.visibility = View.GONE
        // A single type 5 row leads, followed by one type 4 row for each prediction, each
        // converted with toBook.
        val rows = mutableListOf<BookCityEntity>().apply {
            add(
                    BookCityEntity().apply {
                        type = 5
                    }
            )
            result.forEach { bean ->
                BookCityEntity().apply {
                    type = 4
                    book = bean.toBook()
                }.also {
                    add(it)
                }
            }
        }
        adapter.setSearchData(source, keyword, rows)
        resultRecycler?.scrollToPosition(0)
    }

}
