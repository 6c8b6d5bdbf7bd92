package com.daltedex.literaturemodule.welfare

class FetchWelfareCenterOnError (private val subscriber: FetchWelfareCenterSubscriber):
        (Throwable) -> Unit{
    private val handler = subscriber.handler
    override fun invoke(error: Throwable) {
        // The fetch is over: a later fetchWelfareCenter may start another.
        WelfareManager.isFetchingWelfareCenter = false
        // Listeners are notified just as on success, so views update after a failure too.
        WelfareManager.needRefreshNewBook = false
        handler.successCallback?.invoke(false)
        WelfareManager.notifyListeners(false)
    }
}
