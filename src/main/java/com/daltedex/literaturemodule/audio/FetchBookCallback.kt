/*
 * Registers success and error handlers for a book fetch.
 */
package com.daltedex.literaturemodule.audio

import android.os.SystemClock
import com.daltedex.library.result.CallbackObserver
import com.daltedex.literaturemodule.data.db.entity.Book

internal class FetchBookCallback(private val isUpdate: Boolean) : Function1<CallbackObserver<Book>, Unit> {
    override fun invoke(p: CallbackObserver<Book>) {
        p.onSuccess {
            AudioManager.setCurrentBook(it)
            // For a fresh load rather than an update, the book also becomes the playing book and
            // the view is told it changed.
            if (!isUpdate) {
                AudioManager.setBook(it)
                AudioManager.getAudioView()?.onBookChanged(it)
            }
            // Stamps the elapsed-realtime clock before chapters are set from the fetched book.
            AudioManager.setLastErrorTime(SystemClock.elapsedRealtime())
            AudioManager.setBookChapters(it)
        }
        p.onError(FetchBookError)
    }
}
