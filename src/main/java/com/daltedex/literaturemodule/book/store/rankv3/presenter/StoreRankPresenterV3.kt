/*
 * Loads one rank table and hands it to the view. loadRank asks the model for the table and, in a
 * map step, attaches tracking models to its books. It then binds the stream to the view's
 * lifecycle, switches threads through ioMainTransformer, and reports either the result or a load
 * error to the view. getModelClass names the model class the base presenter uses.
 */
package com.daltedex.literaturemodule.book.store.rankv3.presenter

import com.cloud.noveltracer.NtuModelBuilder
import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankModel
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankPresenter
import com.daltedex.literaturemodule.book.store.rankv3.contract.RankView
import com.daltedex.literaturemodule.book.store.rankv3.model.RankModel as StoreRankModelV3
import com.daltedex.literaturemodule.data.db.entity.Book

class  StoreRankPresenterV3 : BasePresenter<RankView, RankModel>(), RankPresenter {
    override fun getModelClass(): Class<out RankModel> {
        return StoreRankModelV3::class.java
    }

    override fun loadRank(labelId: Int, labelType: Int,rankTitle: String,crs: Int) {
        // If getModel() returns null, the safe calls skip the whole chain, so the view receives
        // neither a result nor an error.
        getModel()?.loadRankTable(labelId, labelType,rankTitle,crs)?.map {
            applyNtuModels(it.books, it.nid, it.ntu)
            it
        }?.compose(LifecycleTransformers.bindUntilDestroy(getView()))?.compose(LifecycleTransformers.ioMainTransformer())?.subscribeNet {
            onSubscribe { }
            onNext {
                getView()?.showRankResult(it)
            }
            onComplete { }
            onError {
                getView()?.showLoadError()
            }
        }
    }

    private fun applyNtuModels(books: List<Book>?, nid: String?, ntu: String?) {
        // A missing ntu, nid or book list leaves the books without tracking models instead of
        // failing the load.
        if (ntu == null) return
        if (nid == null) return
        if (books == null) return
        val builder = NtuModelBuilder.newRequest()
        builder.withQuery(ntu)
        // Passes 1 and books.count() + 1, for example 1 and 4 for three books, in line with the
        // 1-based lookup below.
        builder.addPageRange(1, books.count() + 1)
        builder.withPushId(nid!!)
        val ntuModels = builder.buildModels()
        // models are keyed by 1-based position in the list
        books.forEachIndexed { index, book ->
            book.ntuModel = ntuModels[index + 1] ?: NtuModelBuilder.createEmpty()
            // Copies each book's own crs onto its model, including the empty models made for
            // positions with no built model.
            book.ntuModel.crs = book.crs
        }
    }
}
