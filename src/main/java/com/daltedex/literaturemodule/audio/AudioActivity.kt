/*
 * onCreate binds ten views and wires their clicks directly to AudioManager calls. It then
 * registers the activity with attachView before handing over the book, so callbacks fired while
 * the book opens already reach the views. The PlayerCallback methods only write into views, and
 * many of them are empty. onDestroy detaches the activity again. The entrance arrives as a
 * Serializable extra under "entrance"; without it, the screen closes at once.
 */
package com.daltedex.literaturemodule.audio

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.audio.utils.AudioConst.STATE
import com.daltedex.literaturemodule.audio.utils.AudioConst.TIMER
import com.daltedex.literaturemodule.audio.view2.PlayerCallback
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter

/**
 * The listening page of a book (ActivityLauncher.startAudio). It is AudioManager's view: it opens
 * the entrance's book there and shows the chapter, progress, lock and timer AudioManager reports;
 * its buttons drive play/pause, previous/next chapter, speed and the sleep timer.
 */
class AudioActivity : AppCompatActivity(), PlayerCallback {

    /**
     * All ten views are assigned in onCreate before attachView, so every callback can use them.
     */
    private lateinit var bookTitle: TextView
    private lateinit var chapterTitle: TextView
    private lateinit var progress: SeekBar
    private lateinit var timeText: TextView
    private lateinit var lockTip: TextView
    private lateinit var playButton: ImageView
    private lateinit var previousButton: ImageView
    private lateinit var nextButton: ImageView
    private lateinit var speedButton: ImageView
    private lateinit var timerText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_player)
        bookTitle = findViewById(R.id.audioBookTitle)
        chapterTitle = findViewById(R.id.audioChapterTitle)
        progress = findViewById(R.id.audioProgress)
        timeText = findViewById(R.id.audioTime)
        lockTip = findViewById(R.id.audioLockTip)
        playButton = findViewById(R.id.audioPlay)
        previousButton = findViewById(R.id.audioPrevious)
        nextButton = findViewById(R.id.audioNext)
        speedButton = findViewById(R.id.audioSpeed)
        timerText = findViewById(R.id.audioTimer)

        findViewById<View>(R.id.audioBack).setOnClickListener { finish() }
        playButton.setOnClickListener {
            // The pause flag is set before the call on both branches, so AudioManager already
            // holds the user's intent when onPause or onPlay runs.
            if (AudioManager.isPlayerPlaying()) {
                AudioManager.setPausedByUser(true)
                AudioManager.onPause()
            } else {
                AudioManager.setPausedByUser(false)
                AudioManager.onPlay()
            }
        }
        previousButton.setOnClickListener { AudioManager.playPreChapter() }
        nextButton.setOnClickListener { AudioManager.playNextChapter() }
        speedButton.setOnClickListener {
            val speeds = com.daltedex.literaturemodule.audio.utils.AudioConst.SPEED.values()
            // Cycles through the SPEED constants in declaration order and wraps around. With four
            // values, ordinal 3 goes back to 0.
            val next = speeds[(AudioManager.getPlaySpeed().ordinal + 1) % speeds.size]
            AudioManager.setSpeed(next)
            speedButton.setImageResource(next.resId)
        }
        timerText.setOnClickListener {
            val timers = TIMER.values()
            val next = timers[(AudioManager.getTimerType().ordinal + 1) % timers.size]
            AudioManager.setTimer(next)
            // The label is looked up by ordinal, so getLabels() must hold one label per TIMER
            // constant, in the same order.
            timerText.text = TIMER.getLabels()[next.ordinal]
        }
        progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The bar counts whole seconds (see onTimeUpdated), so its value is scaled back to
                // milliseconds. A progress of 75 seeks to 75000 ms, and a null seekBar seeks to 0.
                AudioManager.seekTo((seekBar?.progress ?: 0).toLong() * 1000L)
            }
        })

        // Attached before the entrance check as well, so the finish path below is also detached in
        // onDestroy.
        AudioManager.attachView(this)
        @Suppress("DEPRECATION")
        val entrance = intent.getSerializableExtra("entrance") as? BookReadEntrance
        // A missing source key becomes the empty string.
        val from = intent.getStringExtra("BOOK_FROM_KEY") ?: ""
        if (entrance == null) {
            finish()
            return
        }
        // tryOpenBook runs only when tryBook returns false.
        if (!AudioManager.tryBook(from, entrance)) {
            AudioManager.tryOpenBook(from, entrance)
        }
    }

    override fun onDestroy() {
        AudioManager.detachView(this)
        super.onDestroy()
    }

    private fun formatTime(ms: Long): String {
        // Negative input is clamped to 0. For example, 125000 ms is 125 s, shown as 02:05. Minutes
        // are not capped at 59, so 5400 s shows as 90:00.
        val seconds = (ms / 1000).coerceAtLeast(0)
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    // ---- PlayerListener

    override fun onTimeUpdated(duration: Long, totalTime: Long) {
        // Both values arrive in milliseconds, and the bar works in whole seconds by truncating.
        // For example, 59999 ms becomes 59.
        progress.max = (duration / 1000).toInt()
        progress.progress = (totalTime / 1000).toInt()
        timeText.text = formatTime(totalTime) + " / " + formatTime(duration)
    }

    override fun onStateChanged(state: STATE) {
        // Only STARTED shows the pause image; every other state offers play.
        playButton.setImageResource(
            if (state == STATE.STARTED) R.drawable.audio_float_pause else R.drawable.audio_float_play
        )
    }

    override fun onChapterChanged(chapter: Chapter, hasPreviousChapter: Boolean, hasNextChapter: Boolean, isError: Boolean) {
        chapterTitle.text = chapter.title ?: ""
        previousButton.isEnabled = hasPreviousChapter
        nextButton.isEnabled = hasNextChapter
        // The lock tip follows isError here. onChapterLocked and onBalanceInsufficient can also
        // make it visible.
        lockTip.visibility = if (isError) View.VISIBLE else View.GONE
    }

    override fun onPlayableChanged(available: Boolean, hasMore: Boolean) {
        playButton.isEnabled = available
    }

    // ---- PlayerCallback

    override fun onPageChanged(page: Int) {}

    override fun onBookUpdated(book: Book?) {
        bookTitle.text = book?.bookTitle ?: ""
    }

    override fun onPlayerReset() {
        // Zeroes the bar and the text, which then shows 00:00 / 00:00.
        onTimeUpdated(0, 0)
    }

    override fun onBookChaptersLoaded(book: Book?, chapters: List<Chapter>?) {
        bookTitle.text = book?.bookTitle ?: ""
    }

    // The last played chapter (else the first) is made ready, so play, next and previous act on it.
    override fun onChaptersLoaded(chapters: List<Chapter>) {
        // The position returned with the chapter is passed on, so readyChapter can start from
        // where listening stopped.
        val (chapter, position) = AudioManager.getLastPlayedChapter()
        chapter?.let { AudioManager.readyChapter(it, position) }
    }

    override fun onPlayStarted(coverUrl: String, bookId: Long, chapterNumber: Int, index: Int) {}

    override fun onChapterSwitched(from: Int, to: Int) {}

    override fun onPlayProgress(currPosition: Long, totalTime: Int, curChapterIndex: Int) {}

    /**
     * Listen-time updates share the timer display, so they are shown as seconds by onTimerTick.
     */
    override fun onListenTimeUpdated(currTime: Long) = onTimerTick(currTime)

    override fun onPlayError(code: Int) = onLoadFailed()

    override fun onBookChanged(book: Book?) = onBookUpdated(book)

    override fun onBookChapterLoaded(book: Book, chapters: List<Chapter>) {
        bookTitle.text = book.bookTitle ?: ""
    }

    override fun onLoadFailed() {
        Toast.makeText(this, R.string.joy_audio_009, Toast.LENGTH_SHORT).show()
    }

    override fun onChapterLocked(cost: Int, free: Int) {
        lockTip.visibility = View.VISIBLE
        // Shows only the cost number; the free count is not used.
        lockTip.text = cost.toString()
    }

    override fun onBalanceInsufficient(bookId: Long, chapterId: Int, cost: Int) {
        lockTip.visibility = View.VISIBLE
    }

    override fun onTimerTick(remainingSeconds: Long) {
        // A negative count shows the current timer type's label instead of a time. Otherwise 90
        // seconds shows as 01:30.
        timerText.text = if (remainingSeconds < 0) {
            TIMER.getLabels()[AudioManager.getTimerType().ordinal]
        } else {
            formatTime(remainingSeconds * 1000)
        }
    }

    override fun onCoinsChanged(coins: Int) {}

    override fun onFlagsChanged(playing: Boolean, buffering: Boolean) {}

    // ---- IBookShelfListener

    override fun onBookAdded(bookId: Long, addTime: Long) {}

    // ---- MvpView

    override fun showLoading() {}

    override fun dismissLoading() {}

    override fun showToast(toast: String) {
        Toast.makeText(this, toast, Toast.LENGTH_SHORT).show()
    }
}
