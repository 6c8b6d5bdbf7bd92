/*
 * Requests one page of a store rank list from the model and, on the same stream, attaches tracing
 * models to the returned books before view binding and scheduler setup. The view then shows the
 * result, or shows no result when the list is empty or the request fails.
 */
package com.daltedex.literaturemodule.book.store.rankv2.presenter

import com.cloud.noveltracer.NtuModel
import com.cloud.noveltracer.NtuTracer
import com.daltedex.library.mvp.presenter.BaseMvpPresenter
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankPresenterContract
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankStoreModel
import com.daltedex.literaturemodule.book.store.rankv2.contract.RankStoreView
import com.daltedex.literaturemodule.book.store.rankv2.model.RankStoreModelImpl
import com.daltedex.literaturemodule.data.db.entity.Book

class StoreRankPresenterV2 : BaseMvpPresenter<RankStoreView, RankStoreModel>(), RankPresenterContract {

    override fun getModelClass(): Class<out RankStoreModel> {
        return RankStoreModelImpl::class.java
    }

    override fun fetchRankStore(tabId: Int, page: Int, rankTitle: String, rankId: Int) {
        // If modelPiece() returns null, no request is made and the view receives no callback at
        // all.
        modelPiece()?.fetchRankStore(tabId, page, rankTitle, rankId)?.map {
            attachNtuModels(it.books, it.nid, it.ntu)
            it
        }?.compose(SchedulerUtils.bindView(getView()))?.compose(SchedulerUtils.applySchedulers())?.let {
            it.subscribeEx {
                subscribe {
                }
                next {
                    if (it.books.isNullOrEmpty()) {
                        getView()?.showNoResult()
                    } else {
                        getView()?.showRankResult(it)
                    }
                }
                complete {
                }
                error {
                    getView()?.showNoResult()
                }
            }
        }
    }
    
    /**
     * Returns without touching the books unless ntu, nid and books are all non-null, so books keep
     * whatever ntuModel they already had.
     */
    private fun attachNtuModels(books: List<Book>?, nid: String?, ntu: String?) {
        ntu ?: return
        nid ?: return
        books ?: return
        val ntuRecorder = NtuTracer.newRecorder()
        ntuRecorder.ntu(ntu)
        // For 3 books this passes range(1, 4), matching the lookups at keys 1, 2 and 3 made below.
        ntuRecorder.range(1, books.size + 1)
        ntuRecorder.nid(nid)
        // models are keyed by 1-based position
        val models = ntuRecorder.build()
        books.forEachIndexed { index, book ->
            var ntuModel: NtuModel? = models[index + 1]
            // A position the recorder built no model for falls back to the tracer's default model,
            // so every book in the list ends up with one.
            if (ntuModel == null) {
                ntuModel = NtuTracer.defaultModel()
            }
            book.ntuModel = ntuModel
            // Done after the assignment so the book's crs is written into whichever model it now
            // holds, whether built or default.
            book.ntuModel.crs = book.crs
        }
    }
    
}
