/*
 * Attaches ThirdPartyClickReaderSuccess and ThirdPartyClickReaderError to a CallbackObserver; both
 * are empty, so success and failure are ignored.
 */
package com.daltedex.literaturemodule.welfare

import com.daltedex.library.result.CallbackObserver

object ThirdPartyClickReaderObserver : Function1<CallbackObserver<Unit>, Unit> {
    override fun invoke(observer: CallbackObserver<Unit>) {
        observer.onSuccess(ThirdPartyClickReaderSuccess)
        observer.onError(ThirdPartyClickReaderError)
    }

}
