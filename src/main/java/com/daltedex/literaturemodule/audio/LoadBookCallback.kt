/*
 * Handles the Boolean result of loading the book for bookId.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.library.result.CallbackObserver

internal class LoadBookCallback(private val bookId: Long) : Function1<CallbackObserver<Boolean>, Unit> {
    override fun invoke(p: CallbackObserver<Boolean>) {
        p.onSuccess {
            // When true, the current book becomes the playing book and the view is notified; the
            // fetch runs either way with the flag passed along.
            if (it) {
                AudioManager.setBook(AudioManager.getCurrentBook()!!)
                AudioManager.getAudioView()?.onBookChanged(AudioManager.getCurrentBook()!!)
            }
            AudioManager.fetchBookAndAudios(bookId, it)
        }
        p.onError(LoadBookError)
    }
}
