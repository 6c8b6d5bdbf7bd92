/*
 * Puts the refreshed chapters on AudioManager's current book, sets lastErrorTime to
 * elapsedRealtime, and then calls setBookChapters. It does nothing when no book is current.
 */
package com.daltedex.literaturemodule.audio

import android.os.SystemClock
import com.daltedex.literaturemodule.data.db.entity.Chapter

object RefreshBookAudiosSuccess : (List<Chapter>) -> Unit {

    override fun invoke(list: List<Chapter>) {
        AudioManager.currentBook?.let { book ->
            book.chapters = list
            AudioManager.lastErrorTime = SystemClock.elapsedRealtime()
            AudioManager.setBookChapters(book)
        }
    }
}
