package com.daltedex.literaturemodule.welfare

class FetchWelfareCenterOnError (private val subscriber: FetchWelfareCenterSubscriber):
        (Throwable) -> Unit{
    private val handler = subscriber.handler
    override fun invoke(it: Throwable) {
        // Listeners are notified just as on success, so views update after a failure too.
        WelfareManager.setNeedRefreshNewBook(false)
        handler.successCallback?.invoke(false)
        WelfareManager.notifyListeners(false)
    }
}
