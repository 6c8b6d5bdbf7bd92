/*
 * Starts a welfare-center fetch for the given books, pairs the center result with a new-book
 * result, attaches tracing models to those books and hands the outcome to
 * FetchWelfareCenterSubscriber.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.data.db.entity.Book

class FetchWelfareCenterHandler(val successCallback : ((Boolean) -> Unit)?) : (List<Book>?) -> Unit {

    override fun invoke(books: List<Book>?) {
        // A null book list sends null in place of the ID list; otherwise the IDs keep the list's
        // order.
        WelfareManager.mService.fetchWelfareCenter(WelfareManager.lastAccountId, books?.map { it.bookId })
                .flatMap (WelfareCenterToPairMapper)
                .doOnNext(FetchedBooksNtuAssigner)
                .compose(LifecycleTransformers.ioMainTransformer())
                .retryWhen(RetryWithDelay(1, 3000))
                .subscribeEx(FetchWelfareCenterSubscriber(this))
    }
}
