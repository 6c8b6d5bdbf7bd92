/*
 * Fragment that shows an author result in a vertical RecyclerView. newInstance stores the result
 * in a field. initView builds the list and its adapter, and onActivityCreated turns the result
 * into typed rows for that adapter. The rows are an author row (type 0), an empty-text row (type
 * 1), one type-2 row per book, and an optional second author row (type 3). The disposable
 * container lives from initView to onDestroyView.
 */
package com.daltedex.literaturemodule.book.detail

import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.daltedex.library.base.contract.MvpBinder as IPresenter
import com.daltedex.library.base.contract.MvpContract as IView
import com.daltedex.library.mvp.presenter.ModelBoundPresenter as DefaultPresenter
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.detail.adapter.AuthorBooksAdapter
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.module.book.AuthorBooksResult
import com.daltedex.literaturemodule.record.NtuLinearlayoutManager
import com.daltedex.literaturemodule.utils.MultiItemData as AuthorBookItem

class AuthorBooksFragment : BaseMvpFragment<IPresenter>(), IView {

    private var disposables: io.reactivex.disposables.CompositeDisposable? = null
    private var recyclerView: RecyclerView? = null
    private var layoutManager: NtuLinearlayoutManager? = null
    private var result: AuthorBooksResult? = null
    private var adapter: AuthorBooksAdapter? = null

    override fun registerPresenter(): Class<out IPresenter>? {
        return DefaultPresenter::class.java
    }

    /**
     * The adapter is created in initView; if it is still null here, ?. skips setData and the list
     * stays empty.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        result?.let { result: AuthorBooksResult ->
            if (result.books != null) {
                adapter?.setData(buildItems(result))
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.frag_author_books
    }

    override fun initView() {
        super.initView()
        disposables = io.reactivex.disposables.CompositeDisposable()
        requireView().findViewById<RecyclerView>(R.id.frag_books_recycler).run {
            recyclerView = this
            this@AuthorBooksFragment.layoutManager = NtuLinearlayoutManager(this@AuthorBooksFragment.context, this)
            this@AuthorBooksFragment.layoutManager!!.setOrientation(androidx.recyclerview.widget.RecyclerView.VERTICAL)
            // The list's size can change with its content, so it is not fixed.
            setHasFixedSize(false)
            this@AuthorBooksFragment.adapter = AuthorBooksAdapter()
            setLayoutManager(this@AuthorBooksFragment.layoutManager)
            setAdapter(this@AuthorBooksFragment.adapter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The container is disposed, then nulled, so a new view builds a fresh one in initView.
        disposables?.dispose()
        disposables = null
    }

    private fun buildItems(result: AuthorBooksResult): MutableList<AuthorBookItem> =
        ArrayList<AuthorBookItem>().apply {
            // A null author throws here, so the later ?. on author never actually sees null.
            add(AuthorBookItem(result.author!!, 0))
            add(AuthorBookItem("", 1))
            result.books!!.forEach { book: Book ->
                add(AuthorBookItem(book, 2))
            }
            // `or` evaluates both comparisons. Example: author type 1 with three books gives six
            // rows: 0, 1, 2, 2, 2, 3. Any other type gives five rows.
            if ((result.author?.book_type_class_id == 0) or (result.author?.book_type_class_id == 1)) {
                add(AuthorBookItem(result.author!!, 3))
            }
        }

    companion object {
        fun newInstance(result: AuthorBooksResult): AuthorBooksFragment {
            val fragment = AuthorBooksFragment()
            fragment.result = result
            return fragment
        }
    }
}
