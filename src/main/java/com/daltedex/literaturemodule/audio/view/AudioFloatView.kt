/*
 * Floating mini-player that mirrors AudioManager. It seeds book, chapter, play state and progress
 * from AudioManager at construction, then keeps them current through PlayerListener callbacks.
 * While playing, the cover rotates endlessly: each 10-second turn re-posts the next one until a
 * pause or detach cancels it. Taps on the cover, progress ring and close button open the audio
 * screen, pause or resume playback, or release the player. Each tap reports an analytics event
 * with the current book, chapter and play flag.
 */
package com.daltedex.literaturemodule.audio.view

import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatImageView
import com.daltedex.extensions.postOnLifecycle
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.CircleProgressBar
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.AudioFloatManager
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.audio.listener.PlayerListener
import com.daltedex.literaturemodule.audio.utils.AudioConst
import com.daltedex.literaturemodule.audio.utils.ImageLoadHelper
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.literaturemodule.global.ActivityLauncher

class AudioFloatView(context: Context) : BaseFloatView(context), PlayerListener, View.OnClickListener {

    private var bookId = AudioManager.getCurrentBookId()
    private var chapterId = AudioManager.getCurrentChapterId()
    /**
     * The initial true value is overwritten by updatePlayState in init, so playState decides the
     * real starting value.
     */
    private var isPlaying = true
    private var playState = AudioManager.getPlayState()
    private var progress = AudioManager.getPlayPosition()
    private var duration = AudioManager.getDuration()
    /**
     * Set by the attach and detach callbacks; while true, startRotateAnim schedules no further
     * turns.
     */
    private var isDetached: Boolean = false

    init {
        inflate(context, R.layout.view_audio_float, this)
        findViewById<AppCompatImageView>(R.id.aFloatCover).setOnClickListener(this)
        findViewById<CircleProgressBar>(R.id.aFloatProgress).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.aFloatClose).setOnClickListener(this)

        val book = AudioManager.getCurrentBook()
        loadCover(book?.bookCoverImage)
        updatePlayState()
        updateProgress()
    }

    override fun onTimeUpdated(progress: Long, duration: Long) {
        this.progress = progress
        this.duration = duration
        updateProgress()
    }

    override fun onChapterChanged(chapter: Chapter, fromUser: Boolean, isNext: Boolean, isFree: Boolean) {
        this.chapterId = chapter.chapterId.toInt()
    }

    override fun onPlayableChanged(loading: Boolean, canPlay: Boolean) {
        // Both loading and an unplayable chapter are shown as paused; only a ready, playable state
        // shows the pause icon and rotation.
        playState = if (loading || !canPlay) AudioConst.STATE.PAUSED else AudioConst.STATE.STARTED
        updatePlayState()
    }

    private fun updatePlayState() {
        if (playState == AudioConst.STATE.STARTED) {
            isPlaying = true
            startRotateAnim()
            findViewById<AppCompatImageView>(R.id.aFloatAction).setImageResource(R.drawable.audio_float_pause)
        } else {
            isPlaying = false
            // Cancelling the cover animation stops the rotation loop at its current angle, because
            // ViewPropertyAnimator does not run withEndAction on cancel.
            resetTouchState()
            findViewById<AppCompatImageView>(R.id.aFloatAction).setImageResource(R.drawable.audio_float_play)
        }
    }

    private fun updateProgress() {
        // A negative duration leaves the ring untouched; zero is still passed to the progress bar.
        if (duration >= 0) {
            findViewById<CircleProgressBar>(R.id.aFloatProgress).setProgress(progress, duration)
        }
    }

    private fun startRotateAnim() {
        if (isDetached) return
        // Each finished turn calls startRotateAnim again, so the cover spins in 360° steps until
        // isPlaying turns false or the view detaches.
        if (isPlaying) {
            postOnLifecycle {
                findViewById<AppCompatImageView>(R.id.aFloatCover).animate().rotationBy(360f)
                    .setDuration(10000).setInterpolator(LinearInterpolator()).withEndAction {
                        startRotateAnim()
                    }.start()
            }
        } else {
            resetTouchState()
        }
    }

    private fun resetTouchState() {
        findViewById<AppCompatImageView>(R.id.aFloatCover).animate().cancel()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.aFloatCover -> {
                val book = AudioManager.getCurrentBook() ?: return
                trackPopClick("book")
                ActivityLauncher.startAudio(context, "pop", BookReadEntrance(book.bookId, ntuModel = null))
            }
            R.id.aFloatProgress -> {
                // When started, the tap pauses explicitly; every other state goes through
                // togglePlayPause.
                if (playState == AudioConst.STATE.STARTED) {
                    trackPopClick("stop")
                    AudioManager.pausePlayer()
                } else {
                    trackPopClick("play")
                    AudioManager.togglePlayPause()
                }
            }
            R.id.aFloatClose -> {
                trackPopClick("close")
                AudioManager.releasePlayer(true)
            }
        }
    }

    fun updateBook(book: Book) {
        bookId = book.bookId
        loadCover(book.bookCoverImage)
    }

    private fun loadCover(url: String?) {
        ImageLoadHelper.loadCircle(findViewById(R.id.aFloatCover), url)
        // The 26 is a dp corner radius for the blurred backdrop.
        ImageLoadHelper.loadRoundedBlur(findViewById(R.id.aFloatBlur), url, 26)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        isDetached = false
        // Restarts rotation on reattach if playback is running, since detaching cancelled the
        // animation.
        startRotateAnim()
        trackPopShow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        isDetached = true
        resetTouchState()
    }

    private fun trackPopShow() = EventReporter.reportPath(
        "listen_pop_show",
        mutableMapOf(
            "position" to AudioFloatManager.position,
            "bookid" to bookId,
            "chapterId" to chapterId,
            "is_play" to if (playState == AudioConst.STATE.STARTED) 1 else 0
        )
    )

    private fun trackPopClick(action: String) = EventReporter.reportPath(
        "listen_pop_click",
        mutableMapOf(
            "position" to AudioFloatManager.position,
            "bookid" to bookId,
            "chapterId" to chapterId,
            "is_play" to if (playState == AudioConst.STATE.STARTED) 1 else 0,
            "action" to action
        )
    )
}
