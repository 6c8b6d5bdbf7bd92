/*
 * Requests recommended books and shows them: the model's Observable is bound to the view through
 * bindUntilDestroy, mapped to books with tracking models by NtuMapper, passed through
 * ioMainTransformer, and ends in showBooks on success or showEmpty on any error.
 */
package com.daltedex.literaturemodule.book.shelf.presenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.shelf.contract.RecommendPresenter
import com.daltedex.literaturemodule.book.shelf.contract.RecommendSource
import com.daltedex.literaturemodule.book.shelf.contract.ShelfView
import com.daltedex.literaturemodule.book.shelf.model.RecommendBooksModel

class OffShelfPresenter : BasePresenter<ShelfView, RecommendSource>(), RecommendPresenter {
    override fun requestRecommendBooks(
        pn: Int,
        ntu: String,
        nid: String,
        ntuInfo: LongArray) {
        // With no model nothing is requested; a null view at delivery time just drops the result.
        model
            ?.loadRecommendBooks(pn, ntu, nid, ntuInfo)
            ?.compose(LifecycleTransformers.bindUntilDestroy(view))
            ?.map(NtuMapper(nid = nid))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet {
                onFinish {  }
                onSuccess {
                    view?.showBooks(it)
                }
                onComplete {  }
                onError {
                    view?.showEmpty()
                }
            }
    }

    override fun getModelClass(): Class<out RecommendSource> {
        return RecommendBooksModel::class.java
    }

}
