/*
 * Handles the notification's broadcast actions. It reads the book id, chapter id and playing flag
 * from the intent, defaulting to 0, 0 and false. Depending on the action, it opens the book,
 * toggles playback or releases the player, logging each click first. A null or unknown action does
 * nothing.
 */
package com.daltedex.literaturemodule.audio.ntf

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.audio.AudioManager
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.global.ActivityLauncher

class AudioNotifyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The keys and actions are written as literals, but they equal the companion constants.
        // The helper sends the chapter id as an Int to match getIntExtra.
        val bookId = intent?.getLongExtra("extra_book_id", 0L) ?: 0L
        val chapterId = intent?.getIntExtra("extra_chapter_id", 0) ?: 0
        val isPlaying = intent?.getBooleanExtra("extra_playing", false) ?: false
        when(intent?.action) {
            "com.hifiction.novel.android.receiver.ACTION_AUDIO_ENTER" -> {
                // Opening the book needs a context to launch from, and a book id of 0 means none
                // was sent.
                if (context != null && bookId > 0) {
                    logClick(bookId, chapterId, isPlaying, "book")
                    ActivityLauncher.startAudio(context, "noti",
                        BookReadEntrance(bookId, ntuModel = null))
                }
            }
            "com.hifiction.novel.android.receiver.ACTION_AUDIO_ACTION" -> {
                // The flag reflects the state when the notification was built. true means the
                // pause icon was shown, so the tap pauses; false resumes playback.
                if (isPlaying) {
                    logClick(bookId, chapterId, isPlaying, "stop")
                    AudioManager.onPause()
                } else {
                    logClick(bookId, chapterId, isPlaying, "play")
                    AudioManager.onPlay()
                }
            }
            "com.hifiction.novel.android.receiver.ACTION_AUDIO_CLOSE" -> {
                // Close logs the current flag and then releases the player.
                logClick(bookId, chapterId, isPlaying, "close")
                AudioManager.releasePlayer()
            }
        }
    }

    private fun logClick(bookId: Long, chapterId: Int, isPlaying: Boolean, action: String) {
        EventReporter.reportPath(
            "listen_notify_click",
            mapOf("bookid" to bookId, "chapterId" to chapterId, "is_play" to isPlaying, "action" to action)
        )
    }

    companion object {
        const val ACTION_AUDIO_ENTER = "com.hifiction.novel.android.receiver.ACTION_AUDIO_ENTER"
        const val ACTION_AUDIO_ACTION = "com.hifiction.novel.android.receiver.ACTION_AUDIO_ACTION"
        const val ACTION_AUDIO_CLOSE = "com.hifiction.novel.android.receiver.ACTION_AUDIO_CLOSE"
        const val EXTRA_BOOK_ID = "extra_book_id"
        const val EXTRA_CHAPTER_ID = "extra_chapter_id"
        const val EXTRA_PLAYING = "extra_playing"
    }
}
