/*
 * On a failed book fetch, resets the player view when no current book exists; otherwise it
 * rebuilds chapters from the current book.
 */
package com.daltedex.literaturemodule.audio

internal object FetchBookError : Function1<Throwable, Unit> {
    override fun invoke(p: Throwable) {
        if (AudioManager.getCurrentBook() == null) {
            AudioManager.getAudioView()?.onPlayerReset()
        } else {
            AudioManager.setBookChapters(AudioManager.getCurrentBook()!!)
        }
    }
}
