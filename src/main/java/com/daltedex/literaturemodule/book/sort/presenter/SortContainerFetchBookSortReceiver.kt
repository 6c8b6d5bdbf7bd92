/*
 * Wires the ApiErrorObserver for a book-sort fetch to the presenter's view. Success passes the
 * result to showSortResult, and errors show their message as a toast. The subscribe and complete
 * hooks do nothing.
 */
package com.daltedex.literaturemodule.book.sort.presenter

import com.daltedex.library.result.ApiErrorObserver
import com.daltedex.literaturemodule.data.net.module.sort.FetchBookSortResult

class SortContainerFetchBookSortReceiver(private val presenter: SortPresenterImpl) :
    (ApiErrorObserver<FetchBookSortResult>) -> Unit {

    override fun invoke(apiObserver: ApiErrorObserver<FetchBookSortResult>) {
        apiObserver.onSubscribe {
        }
        apiObserver.onSuccess {
            presenter.view?.showSortResult(it)
        }
        apiObserver.onComplete {
        }
        apiObserver.onError {
            presenter.view?.showToast(it.errorMsg!!)
        }
    }
}
