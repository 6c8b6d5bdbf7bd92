/*
 * Attaches ThirdPartyClickGameSuccess and ThirdPartyClickGameError to a CallbackObserver; both are
 * empty, so success and failure are ignored.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.library.result.CallbackObserver

object ThirdPartyClickGameObserver : Function1<CallbackObserver<Unit>, Unit> {
    override fun invoke(observer: CallbackObserver<Unit>) {
        observer.onSuccess(ThirdPartyClickGameSuccess)
        observer.onError(ThirdPartyClickGameError)
    }
}
