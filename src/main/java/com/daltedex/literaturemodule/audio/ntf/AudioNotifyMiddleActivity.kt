/*
 * Opens the audio player for the book named in the launching intent, then closes itself without
 * showing a screen. It acts only when the action is ACTION_AUDIO_ENTER and the book id is above
 * zero, logging the click with action "book" before starting the player.
 */
package com.daltedex.literaturemodule.audio.ntf

import android.os.Bundle
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.dorvitec.business.base.WKBaseActivity

class AudioNotifyMiddleActivity : WKBaseActivity() {

    private fun isLauncherActivity() {
        val bookId = intent?.getLongExtra(AudioNotifyReceiver.EXTRA_BOOK_ID, 0L) ?: 0L
        val chapterId = intent?.getIntExtra(AudioNotifyReceiver.EXTRA_CHAPTER_ID, 0) ?: 0
        val isPlaying = intent?.getBooleanExtra(AudioNotifyReceiver.EXTRA_PLAYING, false) ?: false
        if (intent?.action == AudioNotifyReceiver.ACTION_AUDIO_ENTER && bookId > 0) {
            EventReporter.reportPath(
                "listen_notify_click",
                mapOf("bookid" to bookId, "chapterId" to chapterId, "is_play" to isPlaying, "action" to "book")
            )
            ActivityLauncher.startAudio(this@AudioNotifyMiddleActivity, "noti", BookReadEntrance(bookId, ntuModel = null))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isLauncherActivity()
        // This runs on every launch, so the activity ends whether or not a book was opened.
        finish()
    }
}
