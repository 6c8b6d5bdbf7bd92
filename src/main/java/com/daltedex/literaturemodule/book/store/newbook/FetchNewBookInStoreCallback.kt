/*
 * Routes the result of a new-books request to the presenter's view: on success it shows that
 * page's books, and on error it logs the message and shows the empty state for that page. If the
 * view is gone, both handlers do nothing.
 */
package com.daltedex.literaturemodule.book.store.newbook

import com.daltedex.base.tplog.TPLog
import com.daltedex.library.result.CallbackObserver as RequestCallback
import com.daltedex.literaturemodule.book.store.newbook.contract.NewBooksView
import com.daltedex.literaturemodule.book.store.v2.data.NewBooksResult

class FetchNewBookInStoreCallback(val presenter: StoreNewBookPresenter3, private val page: Int) : Function1<RequestCallback<NewBooksResult>, Unit> {
    override fun invoke(callback: RequestCallback<NewBooksResult>) {
        callback.onSuccess {
            presenter.getView()?.showBooks(page, it)
        }
        callback.onError {
            TPLog.logError("", it.message)
            presenter.getView()?.showEmpty(page)
        }
    }

}
