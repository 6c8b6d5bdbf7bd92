/*
 * Attaches the new-book refresh handlers to a CallbackObserver: NewBookRefreshSuccess receives
 * results and NewBookRefreshError receives failures.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.welfare.bean.WelfareBookResult

object RefreshNewBookObserver : Function1<CallbackObserver<WelfareBookResult?>, Unit> {
    override fun invoke(observer: CallbackObserver<WelfareBookResult?>) {
        observer.onSuccess(NewBookRefreshSuccess)
        observer.onError(NewBookRefreshError)
    }
}
