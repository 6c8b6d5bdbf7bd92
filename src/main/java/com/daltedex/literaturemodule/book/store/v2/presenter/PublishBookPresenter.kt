/*
 * Loads one page of published books, given by start and limit, for a PublishBookView. It shows
 * loading and requests the page from the model. The stream is composed with
 * SchedulerUtils.bindView(view) and ioToMain and delivered to the view. The model is an instance
 * of PublishBookService, as named by getModelClass.
 */
package com.daltedex.literaturemodule.book.store.v2.presenter

import com.daltedex.library.mvp.presenter.PresenterVariable
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.store.v2.contract.PublishBookContract
import com.daltedex.literaturemodule.book.store.v2.contract.PublishBookModel
import com.daltedex.literaturemodule.book.store.v2.contract.PublishBookView
import com.daltedex.literaturemodule.book.store.v2.service.PublishBookService

class PublishBookPresenter : PresenterVariable<PublishBookView, PublishBookModel>(), PublishBookContract {

    override fun fetchPublishBookList(start: Int, limit: Int) {
        view?.showLoading()
        // With a null model the null-safe chain makes no request and subscribes to nothing.
        model?.getPublishBookList(start, limit)
                ?.compose(SchedulerUtils.bindView(view))
                ?.compose(SchedulerUtils.ioToMain())
                ?.subscribeEx {
                    onSubscribe { }
                    // Each result dismisses loading and is passed to the view, with the second
                    // argument always true here.
                    onNext { result ->
                        view?.dismissLoading()
                        view?.showPublishBookList(result, true)
                    }
                    onComplete { }
                    // On error, loading is dismissed, the error's errorMsg is shown, and then the
                    // error view is displayed, in that order.
                    onError { error ->
                        view?.dismissLoading()
                        view?.showErrorMessage(error.errorMsg!!)
                        view?.showErrorView()
                    }
                }
    }

    /**
     * Model class that backs model for this presenter.
     */
    override fun getModelClass(): Class<out PublishBookModel> = PublishBookService::class.java
}
