package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.library.result.CallbackObserver

/**
 * callback runs on success and on error; only success updates the cached books.
 */
class CreateContinueReadingObserver(private val callback: () -> Unit): (CallbackObserver<List<Book>>) -> Unit {

    override fun invoke(receiver: CallbackObserver<List<Book>>) {
        receiver.onSuccess {
            WelfareManager.books = it
            callback.invoke()
        }
        receiver.onError {
            callback.invoke()
        }
    }
}
