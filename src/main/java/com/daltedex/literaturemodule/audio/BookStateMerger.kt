/*
 * Merges a freshly obtained book with locally stored state and persists the result. Stored
 * reading, listening, unlock and shelf fields are copied onto the incoming book, then its status
 * is updated. The read entrance's ntuModel is applied when present, and earlier unlock costs are
 * carried over to the new chapters before they are saved.
 */
package com.daltedex.literaturemodule.audio

import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import io.reactivex.functions.Consumer

internal class BookStateMerger(private val bookId: Long) : Consumer<Book> {
    override fun accept(t: Book) {

        // Restore old reading/listening states.
        BookRepository.getInstance().getBookById(bookId)?.also {
            t.unlockMode = it.unlockMode
            t.unlockFree = it.unlockFree
            t.readChapterId = it.readChapterId
            t.readChapterName = it.readChapterName
            t.readPageByteLength = it.readPageByteLength
            t.listenAudioId = it.listenAudioId
            t.listenAudioName = it.listenAudioName
            t.listenAudioPosition = it.listenAudioPosition
            t.isListenFinished = it.isListenFinished
            t.shelfTime = it.shelfTime
            t.lastTime = it.lastTime
            t.lastReadTime = it.lastReadTime
            t.lastListenTime = it.lastListenTime
            t.chapterUpdated = it.chapterUpdated
            t.shelfed = it.shelfed
            t.crs = it.crs
        }
        // Runs after the merge, so the restored fields are part of the status update.
        BookRepository.getInstance().updateBookStatus(t)

        AudioManager.getReadEntrance()?.ntuModel?.let {
            t.ntuModel = it
        }

        // Copy old unlock costs.
        val newChapters = t.chapters
        // Without a chapter list, no costs are copied and no chapters are saved.
        if (newChapters != null) {
            AudioManager.copyUnlockCostsFor(AudioManager.getChapters(), newChapters)
            BookRepository.getInstance().saveChapters(newChapters)
        }
    }
}
