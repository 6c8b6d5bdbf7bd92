/*
 * Loads a page of best recommended books for a list view. fetchNewBookBestRecommend shows loading
 * and asks the model for the page. The result stream is composed with
 * SchedulerUtils.bindView(view) and ioToMain, then routed to the view. Both the success and the
 * error branch dismiss loading first. The model is an instance of the class given by
 * getModelClass.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.daltedex.library.mvp.presenter.PresenterVariable
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendContract
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendModel
import com.daltedex.literaturemodule.book.store.v2.contract.NewBookBestRecommendListView
import com.daltedex.literaturemodule.book.store.v2.service.NewBookBestRecommendService

class NewBookBestRecommendPresenter: PresenterVariable<NewBookBestRecommendListView, NewBookBestRecommendModel>(), NewBookBestRecommendContract {
    override fun fetchNewBookBestRecommend(start: Int, limit: Int) {
        // Every later step uses ?. on view and model, so a null view or model skips that step
        // instead of throwing.
        view?.showLoading()
        model?.loadNewBookBestRecommend(start, limit)?.compose(SchedulerUtils.bindView(view))
                ?.compose(SchedulerUtils.ioToMain())?.subscribeEx {
                    onSubscribe { }
                    // Each emitted value dismisses loading and hands the books to the view.
                    onNext {newBooks ->
                        view?.dismissLoading()
                        view?.showBooks(newBooks)
                    }
                    onComplete { }
                    // A failure dismisses loading, shows the message, and then switches to the
                    // error page; a null message is shown as an empty string.
                    onError {error ->
                        view?.dismissLoading()
                        view?.showError(error.message ?: "")
                        view?.showErrorPage()
                    }
        }
    }

    /**
     * Model class that backs model for this presenter.
     */
    override fun getModelClass(): Class<out NewBookBestRecommendModel> = NewBookBestRecommendService::class.java

}
