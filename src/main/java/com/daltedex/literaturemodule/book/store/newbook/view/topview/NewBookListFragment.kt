/*
 * A page of the new-book top list. newInstance stores an index in the arguments. onCreate uses it
 * to take one book list from the activity-scoped NewBookViewModel. initView trims that list and
 * shows it in a two-column grid. A click tracks the book and opens its detail page. Exposure is
 * reported once, one second after the page first becomes visible.
 */
package com.daltedex.literaturemodule.book.store.newbook.view.topview

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.NtuRoute
import com.cloud.noveltracer.NtuActionTracer
import com.daltedex.library.utils.HandlerUtils as ThreadExecutor
import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as DefaultPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.BookDetailEntrance
import com.daltedex.literaturemodule.book.store.newbook.viewmodel.NewBookViewModel
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.BookNavigator

class NewBookListFragment : BaseMvpFragment<IPresenter>(), IView {
    private val spanCount = 2

    private var books: List<Book>? = null

    private var adapter: NewBookListAdapter? = null

    /**
     * Cleared the first time the page becomes visible, so the exposure report is posted at most
     * once per fragment instance.
     */
    private var pendingExposure = true

    override fun getPresenterClass(): Class<out IPresenter> {
        return DefaultPresenter::class.java
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_new_book_list
    }

    override fun initView() {
        // At most eight books are kept. A list of 12 becomes its first eight, and a shorter list
        // stays the same.
        books = books?.take(8)

        // With no list for this index, the recycler gets no layout manager or adapter and stays
        // empty.
        if (books == null) return

        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(context, spanCount)
        adapter = NewBookListAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recycler).isFocusableInTouchMode = false

        adapter?.apply {
            setOnItemClickListener { _, _, position ->
                getBooks()?.get(position)?.let { book ->
                    book.ntuModel.route = NtuRoute.DETAIL.value
                    NtuActionTracer.track(NtuAction.CLICK, book.bookId, book.ntuModel)
                    activity?.let {
                        BookNavigator.toBookDetail(it, BookDetailEntrance(book.bookId, book.bookTitle
                                ?: "", book.ntuModel))
                    }
                }
            }
        }

        adapter?.setNewData(books)
    }

    override fun initData() {
        super.initData()
    }

    fun getBooks(): List<Book>? {
        return books
    }

    /**
     * The parameter shadows the field. Each book passed in produces one SHOW event, and a null
     * list produces none.
     */
    fun reportExposure(books: List<Book>?) {
        books?.forEach { book ->
            NtuActionTracer.track(NtuAction.SHOW, book.bookId, book.ntuModel)
        }
    }

    companion object {

        fun newInstance(position: Int): NewBookListFragment {
            val fragment = NewBookListFragment()
            val bundle = Bundle()
            // The index is read back from "key_data" in onCreate.
            bundle.putInt("key_data", position)
            fragment.arguments = bundle
            return fragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val index: Int = it.getInt("key_data")
            activity?.let { activity ->
                val model = ViewModelProvider(activity, ViewModelProvider.NewInstanceFactory()).get(NewBookViewModel::class.java)
                // If the view model holds no value yet, books stays null and initView shows
                // nothing.
                books = model.bookListData().value?.get(index)
            }
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The delayed task calls getBooks when it runs, not now. If books is still null then,
        // nothing is reported, and because the flag is already cleared there is no retry.
        if (isVisibleToUser && pendingExposure) {
            pendingExposure = false
            ThreadExecutor.postDelayed(Runnable {
                reportExposure(getBooks())
            }, 1000L)
        }
    }
}
