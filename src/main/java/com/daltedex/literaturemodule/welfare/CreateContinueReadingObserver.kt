package com.daltedex.literaturemodule.welfare

import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.library.result.CallbackObserver

/**
 * callback runs on success and on error; only success updates package names.
 */
class CreateContinueReadingObserver(private val callback: () -> Unit): (CallbackObserver<MutableList<Book>>) -> Unit {

    override fun invoke(receiver: CallbackObserver<MutableList<Book>>) {
        receiver.onSuccess {
            WelfareManager.setPackageNames(it)
            callback.invoke()
        }
        receiver.onError {
            callback.invoke()
        }
    }
}
