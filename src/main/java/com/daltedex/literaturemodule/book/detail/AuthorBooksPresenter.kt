/*
 * Presenter that fetches an author's books from the repository model and reports the outcome to
 * the view. The model's stream is bound to the view's lifecycle, given the shared schedulers, and
 * subscribed with handlers. Subscribing shows loading, each emission goes to showBooks, and an
 * error goes to showError. If there is no model or the model returns null, the ?. chain stops and
 * the view gets no callback.
 */
package com.daltedex.literaturemodule.book.detail

import com.daltedex.library.mvp.presenter.BasePresenter
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.SchedulerUtils
import com.daltedex.literaturemodule.book.detail.contract.AuthorBooksModel
import com.daltedex.literaturemodule.book.detail.contract.AuthorBooksPresenterContract
import com.daltedex.literaturemodule.book.detail.contract.AuthorBooksView
import com.daltedex.literaturemodule.book.detail.model.AuthorBooksRepository
import com.daltedex.literaturemodule.data.net.module.book.AuthorBooksResult

class AuthorBooksPresenter :
    BasePresenter<AuthorBooksView, AuthorBooksModel>(),
    AuthorBooksPresenterContract {

    override fun fetchAuthorBooks(author_name: String, cp_name: String) {
        getModel()?.getAuthorBooks(author_name, cp_name)
            ?.compose(SchedulerUtils.bindToLifecycle(getView()))
            ?.compose(SchedulerUtils.applySchedulers())
            ?.let {
                RxUtils.subscribeEx(it) {
                    onSubscribe { getView()?.showLoading() }
                    // A null emission fails the !! instead of reaching showBooks.
                    onNext { result: AuthorBooksResult? -> getView()?.showBooks(result!!) }
                    onError { getView()?.showError() }
                }
            }
    }

    /**
     * The base presenter obtains the model for getModel from this class.
     */
    override fun registerModel(): Class<out AuthorBooksModel>? {
        return AuthorBooksRepository::class.java
    }
}
