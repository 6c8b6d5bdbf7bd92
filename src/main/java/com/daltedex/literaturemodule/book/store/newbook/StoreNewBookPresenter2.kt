/*
 * Loads one page of new books for a gender through the model and tags every book in the result
 * with tracing models. It then delivers the result to the view on the main thread, tied to the
 * view's lifecycle. Tracing is attached inside the stream's map step, so the books already carry
 * their models when showBooks receives them. Only page 1 shows the loading indicator, but both
 * success and error dismiss it.
 */
package com.daltedex.literaturemodule.book.store.newbook

import com.cloud.noveltracer.NtuTracer
import com.daltedex.library.mvp.presenter.BaseMvpPresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookModel2
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookPresenter
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBookView2
import com.daltedex.literaturemodule.book.store.newbook.bean.NewBookEntity2
import com.daltedex.literaturemodule.book.store.newbook.model.NewBookModel2Impl
import com.daltedex.literaturemodule.data.db.entity.Book

/**
 *  新书
 */
class StoreNewBookPresenter2 : BaseMvpPresenter<NewBookView2, NewBookModel2>(), NewBookPresenter {

    override fun getModelClass() = NewBookModel2Impl::class.java

    override fun fetchNewBookInStore(gender: Int, page: Int) {
        if (page == 1)
            getView()?.showLoading()
        // A result with a null nid passes through unchanged, with no tracing models attached.
        getModel()?.fetchNewBook(gender, page)?.map {
            val nid = it.nid
            if (nid != null) {
                attachNtuToSections(it.sections, nid)
            }
            it
        }?.compose(RxUtils.bindToLifecycle(getView()))?.compose(RxUtils.schedulerIO2Main())?.subscribeEx {
            onSuccess {
                // A null result, null sections or an empty section list all count as empty; for
                // example, 0 sections shows the empty state for this page instead of the books.
                if (it?.sections?.size ?: 0 > 0) {
                    getView()?.showBooks(page, it)
                } else {
                    getView()?.showEmpty(page)
                }
                getView()?.dismissLoading()
            }
            onError {
                getView()?.showEmpty(page)
                getView()?.dismissLoading()
            }
        }
    }

    /**
     * Type 6 sections keep their books inside ranks, and each rank has its own ntu source, so each
     * rank is tagged on its own; other sections are tagged as a whole. A null section list, or
     * null ranks, is skipped.
     */
    private fun attachNtuToSections(entities: List<NewBookEntity2>?, nid: String) {
        if (entities != null) {
            entities.forEach {
                if (it.type == 6) {
                    if (it.ranks != null) {
                        it.ranks?.forEach {
                            attachNtuModels(it.ntu, nid, it.books)
                        }
                    }
                } else {
                    attachNtuModels(it.ntu, nid, it.books)
                }
            }
        }
    }

    /**
     * Positions are 1-based: the recorder gets the range 1 to size + 1, and the book at list index
     * i takes the model stored under i + 1. For example, 3 books give the range 1 to 4 and use
     * models 1, 2 and 3. A null ntu becomes an empty source.
     */
    fun attachNtuModels(ntu: String?, nid: String, books: List<Book>?) {
        val recorder = NtuTracer.recorder()
        recorder.setSource(ntu ?: "")
        recorder.setRange(1, (books?.size ?: 0) + 1)
        recorder.setNtuId(nid)
        val models = recorder.getModels()
        // Any position the recorder has no model for gets a fresh model from NtuTracer.newModel,
        // and each book's crs is copied onto its model.
        books?.forEachIndexed { index, book ->
            val model = models.get(index + 1) ?: NtuTracer.newModel()
            book.ntuModel = model
            book.ntuModel.crs = book.crs
        }
    }
}
