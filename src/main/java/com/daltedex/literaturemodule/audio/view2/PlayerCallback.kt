/*
 * View contract for the audio player screen. It combines the MVP view, bookshelf listener and
 * player listener with screen-level callbacks for book and chapter loading, playback progress,
 * errors, locking and balance, the timer, coins and playback flags.
 */
package com.daltedex.literaturemodule.audio.view2

import com.daltedex.library.base.contract.MvpView
import com.daltedex.literaturemodule.audio.listener.PlayerListener
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter

/**
 * No method declared here has a default body, so an implementer must supply every one of them,
 * along with the abstract members it inherits.
 */
interface PlayerCallback : MvpView, IBookShelfListener, PlayerListener {
    fun onPageChanged(page: Int)
    fun onBookUpdated(book: Book?)
    fun onPlayerReset()
    fun onBookChaptersLoaded(book: Book?, chapters: List<Chapter>?)
    fun onChaptersLoaded(chapters: List<Chapter>)
    fun onPlayStarted(coverUrl: String, bookId: Long, chapterNumber: Int, index: Int)
    fun onChapterSwitched(from: Int, to: Int)
    fun onPlayProgress(currPosition: Long, totalTime: Int, curChapterIndex: Int)
    fun onListenTimeUpdated(currTime: Long)
    fun onPlayError(code: Int)
    fun onBookChanged(book: Book?)

    // Called by AudioManager under these names.
    fun onBookChapterLoaded(book: Book, chapters: List<Chapter>)
    fun onLoadFailed()
    fun onChapterLocked(cost: Int, free: Int)
    fun onBalanceInsufficient(bookId: Long, chapterId: Int, cost: Int)
    fun onTimerTick(remainingSeconds: Long)
    fun onCoinsChanged(coins: Int)
    fun onFlagsChanged(playing: Boolean, buffering: Boolean)
}
