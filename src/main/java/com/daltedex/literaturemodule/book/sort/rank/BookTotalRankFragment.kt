/*
 * Fragment that lists ranked books in a vertical RecyclerView through a BookRankAdapter.
 * newInstance stores the books in a field, and initViews creates the adapter and attaches it to
 * the list. initData then hands the stored books to the adapter. initData reaches the adapter
 * through a safe call, so if it runs before initViews nothing is shown.
 */
package com.daltedex.literaturemodule.book.sort.rank

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpBinder
import com.daltedex.library.base.contract.MvpContract
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.mvp.presenter.ModelBoundPresenter
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.rank.adapter.BookRankAdapter
import com.daltedex.literaturemodule.data.db.entity.Book
import kotlinx.android.synthetic.main.frag_book_total_rank.*

class BookTotalRankFragment : BaseMvpFragment<MvpBinder>(), MvpContract {
    private var books: List<Book>? = null
    private var adapter: BookRankAdapter? = null

    // If books or the adapter is still null, this does nothing and the list stays empty.
    override fun initData() {
        this.books?.let { book -> adapter?.setBooks(book) }
    }

    override fun getPresenterClass(): Class<out MvpBinder> {
        return ModelBoundPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_book_total_rank
    }

    override fun initViews() {
        val recyclerView: RecyclerView = frag_book_total_rank_recycler
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = linearLayoutManager
        adapter = BookRankAdapter()
        recyclerView.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        EventReporter.reportValue("path_sort", "key_sort", "show_sort_second")
    }

    companion object {
        fun newInstance(books: Collection<Book>): BookTotalRankFragment {
            val result = BookTotalRankFragment()
            // The safe cast yields null for a collection that is not a List. That leaves books
            // null, so initData skips filling the adapter.
            result.books = books as? List<Book>
            return result
        }
    }
}
