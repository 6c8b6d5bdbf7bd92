/*
 * Presenter that fetches one classification's ranking through SortRankModelImpl and passes it to a
 * RankView. The stream is composed with bindUntilDestroy(view) and ioMainTransformer() before
 * subscribeNet registers the callbacks. Success calls showRankResult, and an error calls showToast
 * with the error message.
 */
package com.daltedex.literaturemodule.book.sort.presenter

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeNet
import com.daltedex.literaturemodule.book.ranking.RankModel
import com.daltedex.literaturemodule.book.ranking.RankPresenter
import com.daltedex.literaturemodule.book.ranking.RankView
import com.daltedex.literaturemodule.book.model.SortRankModelImpl

class SortRankPresenter : BasePresenter<RankView, RankModel>(), RankPresenter {

    override fun requestRank(classificationId: Int) {
        // Because model is nullable, the whole chain is skipped when it is unset, and then no
        // callback runs.
        model?.fetchRank(classificationId)
            ?.compose(LifecycleTransformers.bindUntilDestroy(view))
            ?.compose(LifecycleTransformers.ioMainTransformer())
            ?.subscribeNet {
                onSubscribe {
                }
                onSuccess {
                    view?.showRankResult(it)
                }
                onComplete {
                }

                onError {
                    view?.showToast(it.errorMsg!!)
                }
            }
    }

    override fun getModelClass(): Class<out RankModel> {
        return SortRankModelImpl::class.java
    }

}
