/*
 * Runs audiobook listening for a single book at a time: it loads the book and its audio chapters
 * from the local repository and then the network, picks the chapter and position to resume, checks
 * coin unlocking before each chapter plays, and drives an AudioPlayer. The player reports back
 * through onStateChange, onProgress and onFlagsChanged, which update the attached view, the
 * floating widget, audio focus and reading statistics. All state is shared mutable fields of one
 * object, so calls are expected on the main thread after the IO work hops back through
 * schedulerIO2Main. A typical order is attachView, tryOpenBook or tryBook, playChapter, and
 * finally releasePlayer, which resets everything once no view is attached. Listening statistics
 * work as sessions: beginListenSession takes snapshots and stopPlayback reports one page from
 * them, including words estimated from how far playback moved.
 */
package com.daltedex.literaturemodule.audio

import android.os.Build
import android.os.SystemClock
import com.cloud.noveltracer.NtuAction
import com.cloud.noveltracer.PageModel
import com.cloud.noveltracer.ReadingRecorder
import com.cloud.noveltracer.TimeRecorder
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.RxUtils
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.audio.listener.AudioPlayerListener
import com.daltedex.literaturemodule.audio.listener.PlayControlListener
import com.daltedex.literaturemodule.audio.net.AudioApi
import com.daltedex.literaturemodule.audio.player.AudioFocusHelper
import com.daltedex.literaturemodule.audio.player.AudioPlayer
import com.daltedex.literaturemodule.audio.utils.AudioConst.ERROR
import com.daltedex.literaturemodule.audio.utils.AudioConst.SPEED
import com.daltedex.literaturemodule.audio.utils.AudioConst.STATE
import com.daltedex.literaturemodule.audio.utils.AudioConst.TIMER
import com.daltedex.literaturemodule.audio.utils.AudioConst.VOICE
import com.daltedex.literaturemodule.audio.utils.AudioPageData
import com.daltedex.literaturemodule.audio.utils.AudioTimeTracker
import com.daltedex.literaturemodule.audio.utils.ChapterPaginator
import com.daltedex.literaturemodule.audio.view2.PlayerCallback
import com.daltedex.literaturemodule.book.read.BookReadEntrance
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.shelf.BookShelfManager
import com.daltedex.literaturemodule.book.shelf.IBookShelfListener
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.coin.bean.BookCostInfo
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import com.daltedex.literaturemodule.coin.bean.ChapterCost
import com.daltedex.literaturemodule.coin.delegate.BookCoinDelegate
import com.daltedex.literaturemodule.coin.listener.CoinActionListener
import com.daltedex.literaturemodule.coin.model.BookCoinViewModel
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.db.entity.Chapter
import com.daltedex.readerad.handler.ChapterUnlockContract
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

/**
 * Process-wide singleton. It registers itself as the coin listener in playChapter and as the shelf
 * listener in tryOpenBook, and receives player and control callbacks, so one instance serves every
 * screen.
 */
object AudioManager : CoinActionListener, AudioPlayerListener, PlayControlListener,
    IBookShelfListener {

    /**
     * The single attached view. releasePlayer fully resets only while this is null, so a screen
     * that is still attached keeps the book state alive.
     */
    private var audioView: PlayerCallback? = null
    // 之前阻断加载，等待新书加载进来
    private var loadBlocked = false
    // 当前书籍
    private var currentBook: Book? = null
    // 所有章节
    private var chapters = listOf<Chapter>()
    /**
     * Sent as "source" in reportListenEvent.
     */
    private var fromSource: String = ""
    /**
     * A chapterId above 0 here overrides the saved listen progress in updateListenProgress.
     */
    private var readEntrance: BookReadEntrance? = null
    // 上次播放位置
    private var playProgress = Pair<Long, Long>(1, 0)

    /**
     * elapsedRealtime stamp, refreshed on each emission of the chapter list fetched by
     * refreshBookAudios. A resource error triggers a new refresh only when more than an hour has
     * passed since this stamp.
     */
    private var lastErrorTime = 0L
    /**
     * Cost info from fetchAudioPurchase, held until saveChapterCostInfo has a chapter list to copy
     * it into. It is cleared when consumed.
     */
    private var pendingCostInfo: BookCostInfo? = null
    /**
     * Chapter id for which showUnlockView last ran, so the prompt counter is bumped only once per
     * chapter.
     */
    private var lastUnlockIndex = 0

    /**
     * Snapshot of isPurchased taken when the balance was too low. onProgress compares it with the
     * current value to spot a purchase made since then, and clears it.
     */
    private var pendingPurchaseFlag: Boolean? = null
    /**
     * Compared with isShortUnlocked in onProgress and cleared there, in the same way as
     * pendingPurchaseFlag.
     */
    private var secondaryPurchaseFlag: Boolean? = null
    /**
     * Stops a second unlockAudioChapter from starting while one is running. It is cleared on the
     * low-balance return and in the unlock callback.
     */
    private var unlockInProgress = false

    // 状态
    private var state = STATE.IDLE
    private var speed = SPEED.NORMAL
    private var timer = TIMER.UNTIMED
    /**
     * Countdown subscription from startCountdown. setTimer and resetState dispose it before
     * replacing it.
     */
    private var timerDisposable: Disposable? = null
    /**
     * Last position reported by the player, or the start position given to playChapter or seekTo.
     */
    private var playPosition = 0L
    private var duration = 0L
    /**
     * Last arguments of onFlagsChanged, kept so notifyViewState can replay them to a newly
     * attached view.
     */
    private var isPlayingState = true
    private var isCompleted = false
    /**
     * Last value from onPlayingChanged, replayed as the loading indicator.
     */
    private var isBuffering = false
    // 当前章节
    private var currentChapter: Chapter? = null
    /**
     * Handed to player.play together with the current chapter.
     */
    private var nextChapter: Chapter? = null
    // 播放器
    private var player: AudioPlayer? = null
    //音频焦点相关
    private var pausedByUser: Boolean = false
    /**
     * Created on first access, so no focus helper exists until playback or a pause touches it.
     */
    private val audioFocusHelper: AudioFocusHelper by lazy(AudioFocusHelperFactory)

    /**
     * True once LISTEN_BEGIN has been recorded for the current player. It is cleared when a player
     * is created and when stopPlayback ends a completed session.
     */
    private var isSessionStarted: Boolean = false
    /**
     * One TimeRecorder per player: started or resumed in beginListenSession, paused in
     * stopPlayback, and dropped in releasePlayer.
     */
    private var ntuTracer: TimeRecorder? = null

    /**
     * Reason used by the next stopPlayback report, set by playNextChapter and playPreChapter.
     * stopPlayback consumes it and resets it to null.
     */
    private var changeReason: String? = null
    /**
     * Book and chapter ids taken when a session begins. stopPlayback returns without reporting
     * while this is null, so each begun session is reported at most once.
     */
    private var lastSnapshot: Pair<Long, Int>? = null
    /**
     * Position and duration taken when a session begins. This is the starting point for the
     * fraction of the page heard.
     */
    private var progressSnapshot: Pair<Long, Long>? = null
    /**
     * Position before the latest seek or chapter switch. stopPlayback uses it as the end point, so
     * progress is not measured against the new position.
     */
    private var lastSeekPosition: Long? = null

    private var currentMark: AudioPageData? = null
    /**
     * Pages from ChapterPaginator for one chapter. The chapterId of the last page identifies which
     * chapter they belong to.
     */
    private var marks: List<AudioPageData>? = null

    /**
     * Set to "read" or "listen" before an unlock and sent as "type" by reportListenEvent, which
     * then clears it. "free" is sent while it is null.
     */
    private var sourceType: String? = null

    /**
     * From Android 12 a notification may not open an activity through a broadcast receiver, so
     * its body tap goes through AudioNotifyMiddleActivity there.
     */
    fun shouldEnterByActivity(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * True unless setPausedByUser(true) was called last.
     */
    fun isNotPaused(): Boolean {
        return !pausedByUser
    }

    fun getPlaySpeed(): SPEED {
        return speed
    }

    fun getPlayState(): STATE {
        return state
    }

    fun getTimerType(): TIMER {
        return timer
    }

    fun getCurrentBookId(): Long {
        return currentBook?.bookId ?: 0L
    }

    /**
     * The Long chapter id is narrowed to Int. The result is 0 when no chapter is current.
     */
    fun getCurrentChapterId(): Int {
        return currentChapter?.chapterId?.toInt() ?: 0
    }

    fun getCurrentChapter(): Chapter? {
        return currentChapter
    }

    fun getDuration(): Long {
        return duration
    }

    fun getPlayPosition(): Long {
        return playPosition
    }

    fun getCurrentBook(): Book? {
        return currentBook
    }

    /**
     * Saves the listen position into the current Book and persists it on an IO thread. Nothing
     * happens without a current book and chapter.
     */
    fun recordAudioPlayRecord() {
        val book = currentBook ?: return
        val chapter = currentChapter ?: return
        // A chapter counts as finished only when it is the last chapter of the list and the
        // position equals the duration exactly.
        val isFinished = chapter == chapters.lastOrNull() && playPosition == duration

        book.listenAudioId = chapter.chapterId.coerceAtLeast(1)
        book.listenAudioName = chapter.title ?: ""
        // The stored position is backed off by 1000, floored at 0: 5000 becomes 4000 and 600
        // becomes 0.
        book.listenAudioPosition = (playPosition - 1000).coerceAtLeast(0)
        book.isListenFinished = isFinished
        book.lastListenTime = System.currentTimeMillis()

        val bookCopy = book
        // bookCopy is the same Book reference that was mutated above. The save result is ignored.
        Observable.just(bookCopy)
            .map {
                BookRepository.getInstance().updateBookStatus(it)
                it
            }
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx { }
    }

    /**
     * Linear scan by id. Returns null when the id is not in the list.
     */
    fun findChapterById(chapterId: Long): Chapter? {
        for (chapter in chapters) {
            if (chapter.chapterId == chapterId) {
                return chapter
            }
        }
        return null
    }

    /**
     * Returns the first chapter, in list order, whose id is greater than the given one. With ids
     * 1, 2, 5 and input 2, the result is 5. Null means there is no next chapter, which also sets
     * hasNext.
     */
    fun findNextChapter(chapterId: Long): Chapter? {
        for (chapter in chapters) {
            if (chapter.chapterId >= chapterId + 1) {
                return chapter
            }
        }
        return null
    }

    /**
     * Scans from the end for the first id below the given one. With ids 1, 2, 5 and input 5, the
     * result is 2.
     */
    fun findPreviousChapter(chapterId: Long): Chapter? {
        val sortedChapters = chapters
        for (index in sortedChapters.indices.reversed()) {
            val chapter = sortedChapters[index]
            if (chapter.chapterId <= chapterId - 1) {
                return chapter
            }
        }
        return null
    }

    /**
     * Clears loadBlocked before loading, because closeBook may have set it and the fetches return
     * early while it is true.
     */
    fun tryOpenBook(from: String, entrance: BookReadEntrance) {
        this.fromSource = from
        this.readEntrance = entrance
        loadBlocked = false
        loadBook(entrance.bookId)
        SoundEffectPlayer.load()
        BookShelfManager.addListener(this, this)
    }

    /**
     * Returns true when the requested book is already loaded. In that case it replays the book and
     * state to the view and switches chapter only when the entrance names a different one,
     * starting at 0. A different loaded book is released and reset, and false is returned. False
     * is also returned, without any teardown, when nothing is loaded.
     */
    fun tryBook(from: String, entrance: BookReadEntrance): Boolean {
        val book = currentBook
        if (book != null) {
            if (book.bookId == entrance.bookId) {
                this.fromSource = from
                audioView?.onBookChapterLoaded(book, chapters)
                notifyViewState()
                if (entrance.chapterId > 0) {
                    val chapterId = entrance.chapterId
                    if (currentChapter == null || chapterId != currentChapter?.chapterId) {
                        findChapterById(entrance.chapterId)?.let {
                            playChapter(it, 0)
                        }
                    }
                }
                return true
            }
            releasePlayer()
            resetState()
        }
        return false
    }

    /**
     * Acts only when no player exists. Setting loadBlocked makes network loads and playChapter
     * that are still in flight return early.
     */
    fun closeBook(bookId: Long) {
        val book = currentBook
        if (book != null && bookId == book.bookId && player == null) {
            loadBlocked = true
            releasePlayer()
            resetState()
            SoundEffectPlayer.release()
            BookShelfManager.removeListener(this)
        }
    }

    /**
     * Runs on the IO thread from loadBook. It succeeds only when both the book and a non-empty
     * chapter page exist. Otherwise currentBook and chapters keep their old values.
     */
    private fun loadLocalBook(bookId: Long): Boolean {
        val book = BookRepository.getInstance().getBookById(bookId)
        val audioCount = book?.audioChapterNumber ?: 0
        val list = BookRepository.getInstance().getChaptersPage(bookId, audioCount)
        if (book != null && list.isNotEmpty()) {
            book.chapters = list
            chapters = list
            currentBook = book
            return true
        }
        return false
    }

    /**
     * Local data is shown first. The network fetch always follows, and it shows the loading result
     * itself only when the local load failed (showLoading = !loaded).
     */
    private fun loadBook(bookId: Long) {
        Observable.just(bookId)
            .map { loadLocalBook(it) }
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { loaded ->
                    currentBook?.let { book ->
                        if (loaded) {
                            updateListenProgress(book)
                            audioView?.onBookChapterLoaded(book, chapters)
                        }
                    }
                    fetchBookAndAudios(bookId, !loaded)
                    fetchAudioPurchase(bookId)
                }
            }
    }

    /**
     * Fetches book info and chapters together, persists the book, and retries once after 3000 ms.
     * The network Book replaces currentBook, so local fields not returned by the API are not
     * carried over.
     */
    fun fetchBookAndAudios(bookId: Long, showLoading: Boolean) {
        if (loadBlocked) return
        Observable.zip(
            AudioApi.fetchBookInfo(bookId),
            AudioApi.fetchAudioChapters(bookId),
            BiFunction<Book, List<Chapter>, Book> { book, audios ->
                book.chapters = audios
                book
            }
        )
            .doOnNext { BookRepository.getInstance().updateBookStatus(it) }
            .retryWhen(RetryWithDelay(1, 3000))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { book ->
                    currentBook = book
                    updateListenProgress(book)
                    setChapters(book)
                    if (showLoading) {
                        audioView?.onBookChapterLoaded(book, chapters)
                    }
                }
            }
    }

    /**
     * Used after a resource error. It reloads only the chapter list, then resumes at playProgress,
     * which onStateChange set to the failing chapter and position.
     */
    private fun refreshBookAudios(bookId: Long) {
        AudioApi.fetchAudioChapters(bookId)
            .doOnNext { lastErrorTime = SystemClock.elapsedRealtime() }
            .retryWhen(RetryWithDelay(1, 3000))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { audios ->
                    currentBook?.let { book ->
                        book.chapters = audios
                        setChapters(book)
                    }
                    val (chapter, position) = getLastPlayedChapter()
                    chapter?.let { playChapter(it, position) }
                }
            }
    }

    /**
     * The cost part of the result is stashed for saveChapterCostInfo. Only the purchase part
     * reaches applyPurchaseInfo on the main thread.
     */
    fun fetchAudioPurchase(bookId: Long) {
        if (loadBlocked) return
        AudioApi.fetchPurchaseInfo(bookId)
            .flatMap(PurchaseWithCost(bookId))
            .flatMap { (purchaseInfo, costInfo) ->
                pendingCostInfo = costInfo
                Observable.just(purchaseInfo)
            }
            .retryWhen(RetryWithDelay(1, 3000))
            .compose(RxUtils.schedulerIO2Main())
            .subscribeEx {
                onNext { applyPurchaseInfo(it) }
            }
    }

    /**
     * Example: a listenAudioId of 0 becomes 1, and a finished book restarts at position 0. If the
     * entrance asks for chapter 7 while the saved id is 3, progress becomes (7, 0).
     */
    private fun updateListenProgress(book: Book) {
        val audioId = book.listenAudioId.coerceAtLeast(1)
        val position = book.listenAudioPosition.coerceAtLeast(0)
        val finalPosition = if (book.isListenFinished) 0L else position
        playProgress = Pair(audioId, finalPosition)

        readEntrance?.let {
            if (it.chapterId > 0 && it.chapterId != audioId) {
                playProgress = Pair(it.chapterId, 0L)
            }
        }
    }

    /**
     * An empty list reports onLoadFailed and keeps the previous chapters.
     */
    private fun setChapters(book: Book) {
        val list = book.chapters
        if (list.isNullOrEmpty()) {
            audioView?.onLoadFailed()
            return
        }
        chapters = list
        saveChapterCostInfo()
        audioView?.onChaptersLoaded(list)
    }

    /**
     * Copies costs only when the cost info arrived before this list. Otherwise it stays pending
     * until the next setChapters. The copy mutates the Chapter objects on an IO thread.
     */
    private fun saveChapterCostInfo() {
        val list = chapters
        if (list.isEmpty()) return
        pendingCostInfo?.let { info ->
            pendingCostInfo = null
            Observable.just(info)
                .map { costInfo ->
                    copyUnlockCosts(costInfo.chapters, list)
                    list
                }
                .compose(RxUtils.schedulerIO2Main())
                .subscribeEx { }
        }
    }

    /**
     * Falls back to chapter id 1 at position 0. The result can still be null if no chapter has id
     * 1.
     */
    fun getLastPlayedChapter(): Pair<Chapter?, Long> {
        val chapterId = playProgress.component1()
        val position = playProgress.component2()
        findChapterById(chapterId)?.let {
            return Pair(it, position)
        }
        return Pair(findChapterById(1), 0L)
    }

    /**
     * Makes [audio] the current chapter at [position] without playing it, when none is current, so
     * that play, next and previous start from it.
     */
    fun readyChapter(audio: Chapter, position: Long) {
        if (currentChapter != null) return
        currentChapter = audio
        nextChapter = findNextChapter(audio.chapterId)
        playPosition = position
        notifyViewState()
    }

    fun attachView(view: PlayerCallback) {
        this.audioView = view
    }

    /**
     * Clears the view only when it is the one attached, so a late detach from an old screen does
     * not drop a newer one.
     */
    fun detachView(view: PlayerCallback) {
        if (this.audioView == view) {
            this.audioView = null
        }
    }

    /**
     * Main entry for playing. Nothing happens while loading is blocked or no book is loaded.
     * Before playback, the chapter goes through the unlock check.
     */
    fun playChapter(audio: Chapter, position: Long) {
        if (loadBlocked) return
        val book = currentBook ?: return

        // The first play after a release builds the player and resets every session and
        // page-tracking field. The coin listener is registered only here.
        if (player == null) {
            player = AudioPlayer(book, speed, this)
            isSessionStarted = false
            ntuTracer = TimeRecorder()
            changeReason = null
            lastSnapshot = null
            progressSnapshot = null
            lastSeekPosition = null
            currentMark = null
            marks = null
            AudioFloatManager.bindBook(book)
            BookCoinDelegate.registerListener(this, this)
        }

        // Keeps the old position so the session report for the previous chapter ends where it left
        // off, not at the new start.
        if (currentChapter != null) {
            lastSeekPosition = playPosition
            if (isPlayerPlaying()) {
                pausePlayer()
            }
        }

        currentChapter = audio
        nextChapter = findNextChapter(audio.chapterId)
        this.playPosition = position
        // Duration stays 0 until the player reports it, so findCurrentMark returns null meanwhile.
        this.duration = 0

        // IDLE leads to onFlagsChanged(true, false), which closes any open session. The report
        // uses lastSnapshot, so it still carries the previous chapter's ids.
        onStateChange(STATE.IDLE, ERROR.OTHER)
        onProgress(0L, position)

        val hasPrev = findPreviousChapter(audio.chapterId) != null
        val hasNext = findNextChapter(audio.chapterId) != null

        // Playback starts only when no unlock is needed. Otherwise the view is told the chapter is
        // locked.
        if (tryUnlockChapter()) {
            audioView?.onChapterChanged(audio, hasPrev, hasNext, false)
            AudioFloatManager.onChapterChanged(audio, hasPrev, hasNext, false)

            // Both audioFile and audioSign must be non-empty, or a RESOURCE error follows, which
            // may refresh the chapter list. If focus is refused, nothing plays and no error is
            // raised.
            if (!audio.audioFile.isNullOrEmpty()) {
                if (!audio.audioSign.isNullOrEmpty()) {
                    if (audioFocusHelper.requestFocus()) {
                        reportListenEvent(true)
                        player?.play(audio, nextChapter, position)
                    }
                } else {
                    onStateChange(STATE.ERROR, ERROR.RESOURCE)
                }
            } else {
                onStateChange(STATE.ERROR, ERROR.RESOURCE)
            }
        } else {
            audioView?.onChapterChanged(audio, hasPrev, hasNext, true)
            AudioFloatManager.onChapterChanged(audio, hasPrev, hasNext, true)
        }

        // Listening beyond chapter 1 adds an unshelved book to the shelf.
        if (!book.shelfed && audio.chapterId > 1) {
            BookShelfManager.addShelf(book)
        }
    }

    /**
     * Returns false when there is no book or chapter, and true when no unlock is needed. Otherwise
     * it starts an auto unlock or shows the prompt, and returns false either way. A successful
     * auto unlock replays the chapter from its callback.
     */
    private fun tryUnlockChapter(): Boolean {
        val unlockInfo = computeUnlockInfo() ?: return false
        if (!unlockInfo.component1()) return true

        val bookId = unlockInfo.component2().component1()
        val chapterId = unlockInfo.component2().component2().toInt()
        val cost = unlockInfo.component3().component1()
        val free = unlockInfo.component3().component2()
        // cost exceeds free only when computeUnlockInfo added the chapter price, which happens
        // when isChapterUnlocked returned true.
        sourceType = if (cost > free) "read" else "listen"

        if (BookCoinDelegate.isAutoUnlock()) {
            unlockAudioChapter(bookId, chapterId, cost, free, true)
        } else {
            SoundEffectPlayer.play(VOICE.PAY_UNLOCK)
            audioView?.onChapterLocked(cost, free)
            reportListenEvent(false)
            showUnlockView(bookId, chapterId, cost)
            onFlagsChanged(false, false)
        }
        return false
    }

    /**
     * manual is false when reached from checkUnlockPayment. That decides whether a failed unlock
     * is reported.
     */
    private fun unlockAudioChapter(
        bookId: Long, chapterId: Int, cost: Int, free: Int, auto: Boolean
    ) {
        if (unlockInProgress) return
        unlockInProgress = true

        // Low balance: the purchase state is remembered so onProgress can refetch purchase info
        // once coins are bought, and the lock prompt is shown.
        if (cost > BookCoinDelegate.getBalance()) {
            SoundEffectPlayer.play(VOICE.PAY_PURCHASE)
            pendingPurchaseFlag = BookCoinDelegate.isPurchased()
            audioView?.onChapterLocked(cost, free)
            reportListenEvent(false)
            showUnlockView(bookId, chapterId, cost)
            onFlagsChanged(false, false)
            audioView?.onBalanceInsufficient(bookId, chapterId, cost)
            unlockInProgress = false
            return
        }

        // A non-null result replays the current chapter at playPosition, which runs the unlock
        // check again with the fresh state.
        AudioApi.unlockAudio(bookId, chapterId, cost, free) { success ->
            unlockInProgress = false
            if (success != null) {
                currentChapter?.let { playChapter(it, playPosition) }
            } else if (!auto) {
                reportListenEvent(false)
            }
        }
    }

    /**
     * Clearing sourceType means each unlock type is reported once. Later events report "free".
     */
    private fun reportListenEvent(success: Boolean) {
        val params = mutableMapOf(
            "source" to fromSource,
            "bookid" to getCurrentBookId(),
            "chapterid" to getCurrentChapterId()
        )
        params["result"] = if (success) "play" else "fail"
        params["type"] = sourceType ?: "free"
        EventReporter.reportPath("listen_page_chapter", params)
        sourceType = null
    }

    // first: unlock needed; second: book id and chapter id; third: total cost and audio surcharge
    private fun computeUnlockInfo(): Triple<Boolean, Pair<Long, Long>, Pair<Int, Int>>? {
        val book = currentBook ?: return null
        val chapter = currentChapter ?: return null

        val isLocked = UnlockManager.getInstance().isAudioChapterLocked(book, chapter.chapterId.toInt())
        if (!isLocked) {
            return Triple(false, Pair(book.bookId, chapter.chapterId), Pair(0, 0))
        }

        var cost = BookCoinDelegate.getCurrentChapterCost()
        if (book.unlockMode == "chapter_item" && chapter.unlockCost > 0) {
            cost = chapter.unlockCost
        }

        if (BookCoinDelegate.isNewUserNotPurchased()) {
            if (BookCoinDelegate.getBalance() < cost) {
                // A new user who cannot afford the cost gets reset instead of the user rate. One
                // who can afford it pays cost × rate, truncated.
                BookCoinDelegate.reset()
            } else {
                cost = (cost * BookCoinDelegate.getUserRate()).toInt()
            }
        }

        val free = ceil(cost * (BookCoinDelegate.getAudioRate() - 1.0f)).toInt()
        var needUnlock = false

        if (free > 0) {
            needUnlock = true
        }

        return Triple(
            needUnlock,
            Pair(book.bookId, chapter.chapterId),
            Pair(
                if (UnlockManager.getInstance().isChapterUnlocked(book.bookId, chapter.chapterId.toInt())) {
                    cost + free
                } else {
                    free
                },
                free
            )
        )
    }

    /**
     * The player re-reads isNotPaused to update its own pause handling.
     */
    fun setPausedByUser(paused: Boolean) {
        this.pausedByUser = paused
        player?.refreshPauseState()
    }

    /**
     * Closes the session opened by beginListenSession and reports one page. The reason is
     * changeReason if set, otherwise NEXT_PAGE for a page turn, EXIT when completed, or PAUSE.
     */
    private fun stopPlayback(completed: Boolean, showNotification: Boolean) {
        val markSnapshot = lastSnapshot ?: return
        ntuTracer?.pause()

        var readWords = 0
        if (completed) {
            // A completed stop ends the session, so the next begin records LISTEN_BEGIN again.
            isSessionStarted = false
        }

        ReadingRecorder.reportListenChapter()

        var reason = changeReason
        if (reason == null) {
            reason = when {
                showNotification -> "NEXT_PAGE"
                completed -> "EXIT"
                else -> "PAUSE"
            }
        }

        var totalPages = 1
        var currentPage = 1
        var chapterWords = 0

        val sortedList = marks
        val lastPage = sortedList?.lastOrNull()
        val isMarkReady = sortedList != null && lastPage != null &&
                lastPage.chapterId.toLong() == markSnapshot.second.toLong()

        // Page data is used only when the marks belong to the snapshot's chapter. Otherwise the
        // report is page 1 of 1 with 0 words.
        if (isMarkReady) {
            totalPages = sortedList?.size ?: 1
            currentPage = 1 + (this.currentMark?.position ?: 0)
            chapterWords = this.currentMark?.chapterWords ?: 0
            val progressStart = progressSnapshot
            if (progressStart != null) {
                val endPos = lastSeekPosition ?: playPosition
                // Example: a snapshot of (10000, 100000) and an end of 30000 give a ratio of 0.2.
                // A page of 500 words then gives 100 words read, capped at chapterWords.
                val progress = endPos - progressStart.first
                val ratio = if (progressStart.second > 0) {
                    (progress.toDouble() / progressStart.second).coerceAtLeast(0.0).coerceAtMost(1.0)
                } else {
                    0.0
                }
                readWords = ceil(ratio * (this.currentMark?.words ?: 0)).toInt()
                    .coerceAtLeast(0)
                    .coerceAtMost(chapterWords)
            }
            // On a page turn, updateMarkIfChanged sets currentMark itself afterwards, so it is
            // recomputed here only for other stops.
            if (!showNotification) {
                this.currentMark = findCurrentMark()
            }
        }

        val pageModel = PageModel(
            totalPages,
            currentPage,
            chapterWords,
            "AUDIO",
            markSnapshot.second,
            "",
            markSnapshot.first
        )
        ReadingRecorder.reportRealListenPage(pageModel, reason, readWords)

        // Clearing these makes further calls no-ops until the next beginListenSession.
        lastSnapshot = null
        progressSnapshot = null
        lastSeekPosition = null
        changeReason = null
    }

    /**
     * Returns the last mark whose percent is at or below position/duration, which assumes marks
     * are ascending by percent. Example: 50000 of 200000 is 0.25, which picks the 0.2 mark from 0,
     * 0.2 and 0.4. Null when duration is not positive or marks are missing.
     */
    private fun findCurrentMark(): AudioPageData? {
        val pos = playPosition
        val dur = duration
        if (dur <= 0) {
            return null
        }
        val ratio = pos.toFloat() / dur.toFloat()
        marks?.let { list ->
            return list.lastOrNull { it.percent <= ratio }
        }
        return null
    }

    /**
     * Ignored in IDLE, STOPPED and ERROR. The old position is kept for the session report.
     */
    fun seekTo(position: Long) {
        if (state == STATE.STARTED || state == STATE.PAUSED || state == STATE.COMPLETED) {
            lastSeekPosition = playPosition
            playPosition = position
            player?.seekTo(position)
        }
    }

    /**
     * At the last chapter it plays the completion sound and rewinds the stored position to 0
     * instead of advancing.
     */
    fun playNextChapter() {
        val current = currentChapter ?: return
        val next = findNextChapter(current.chapterId)
        if (next != null) {
            changeReason = "NEXT_CHAPTER"
            playChapter(next, 0)
        } else {
            playCompletionVoice()
            playPosition = 0
        }
    }

    fun playPreChapter() {
        val current = currentChapter ?: return
        val prev = findPreviousChapter(current.chapterId)
        if (prev != null) {
            changeReason = "PRE_CHAPTER"
            playChapter(prev, 0)
        }
    }

    /**
     * Saves progress on every pause. onPause then clears the focus flag again, unlike pauses from
     * other paths.
     */
    fun pausePlayer() {
        player?.pause()
        recordAudioPlayRecord()
        audioFocusHelper.setPausedForFocus(true)
    }

    /**
     * Shows the prompt without attempting payment, unlike tryUnlockChapter. When unlocked it
     * resets the view to page 0.
     */
    fun tryUnlockCurrent(): Boolean {
        val unlockInfo = computeUnlockInfo() ?: return false
        val needUnlock = unlockInfo.component1()

        if (needUnlock) {
            val bookId = unlockInfo.component2().component1()
            val chapterId = unlockInfo.component2().component2().toInt()
            val cost = unlockInfo.component3().component1()
            val free = unlockInfo.component3().component2()
            audioView?.onChapterLocked(cost, free)
            showUnlockView(bookId, chapterId, cost)
        } else {
            audioView?.onPageChanged(0)
        }

        return needUnlock
    }

    fun isPlayerPlaying(): Boolean {
        return player?.isPlaying() ?: false
    }

    /**
     * Needs both the player paused and the state PAUSED.
     */
    fun isPausedState(): Boolean {
        return (player?.isPaused() ?: false) && state == STATE.PAUSED
    }

    /**
     * Emits delaySeconds down to 0, one value per second: 3 gives 3, 2, 1, 0. On completion it
     * pauses and clears the timer. Errors are ignored.
     */
    private fun startCountdown(delaySeconds: Long) {
        timerDisposable = Flowable.intervalRange(
            0L, delaySeconds + 1, 0L, 1L, TimeUnit.SECONDS
        )
            .map { delaySeconds - it }
            .onBackpressureDrop()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ audioView?.onTimerTick(it) }, { }, {
                pausePlayer()
                setTimer(TIMER.UNTIMED)
            })
    }

    /**
     * Nothing is counted without a view. From the tenth counted prompt on, and when the dialog
     * allows it, the SKU list is fetched before onBalanceInsufficient.
     */
    private fun showUnlockView(bookId: Long, chapterId: Int, cost: Int) {
        if (audioView == null) return
        if (lastUnlockIndex == chapterId) return
        ChapterUnlockContract.shownCount++
        if (ChapterUnlockContract.shownCount >= 10 &&
            BookCoinFirstV2Dialog.shouldShowOnLaunch()) {
            BookCoinViewModel().fetchSkuList(true, "first_discount2") {
                audioView?.onBalanceInsufficient(bookId, chapterId, cost)
            }
        }
        lastUnlockIndex = chapterId
    }

    /**
     * A paused player resumes if focus is granted. A completed one seeks to 0. Anything not
     * playing replays the current chapter through playChapter. An already playing player is left
     * alone.
     */
    fun togglePlayPause() {
        when {
            isPausedState() -> {
                if (audioFocusHelper.requestFocus()) {
                    player?.resume()
                }
            }
            state == STATE.COMPLETED -> {
                seekTo(0)
            }
            !isPlayerPlaying() -> {
                currentChapter?.let {
                    playChapter(it, playPosition)
                }
            }
        }
    }

    override fun onPlay() {
        togglePlayPause()
    }

    override fun onPause() {
        pausePlayer()
        audioFocusHelper.setPausedForFocus(false)
    }

    override fun onCoinRefresh() {
    }

    /**
     * The book counts as finished when bookIsFinished is non-zero and every book chapter has
     * audio.
     */
    private fun playCompletionVoice() {
        val book = currentBook ?: return
        val isFinished = book.bookIsFinished != 0 && book.audioChapterNumber >= book.bookChapterNumber
        if (isFinished) {
            SoundEffectPlayer.play(VOICE.CHAPTER_COMPLETED)
        } else {
            SoundEffectPlayer.play(VOICE.CHAPTER_ONGOING)
        }
    }

    /**
     * Manual unlock path: it passes manual as false, so a failed unlock is reported.
     */
    fun checkUnlockPayment() {
        val unlockInfo = computeUnlockInfo() ?: return
        val needUnlock = unlockInfo.component1()
        if (!needUnlock) return

        val bookId = unlockInfo.component2().component1()
        val chapterId = unlockInfo.component2().component2().toInt()
        val cost = unlockInfo.component3().component1()
        val free = unlockInfo.component3().component2()
        sourceType = if (cost > free) "read" else "listen"
        unlockAudioChapter(bookId, chapterId, cost, free, false)
    }

    /**
     * Purchase info is refetched when dragPosition is 1 or 5, or when a purchase or short unlock
     * happened since the flags were set. The flags are cleared on every call, so detection fires
     * once.
     */
    override fun onProgress(coins: Int, dragPosition: Int) {
        val purchasedSince = pendingPurchaseFlag == false && BookCoinDelegate.isPurchased()
        val shortUnlockedSince = secondaryPurchaseFlag == false && BookCoinDelegate.isShortUnlocked()
        val needRefresh = dragPosition == 1 || dragPosition == 5 || shortUnlockedSince || purchasedSince

        pendingPurchaseFlag = null
        secondaryPurchaseFlag = null
        if (needRefresh) {
            currentBook?.let {
                fetchAudioPurchase(it.bookId)
            }
        }
        audioView?.onCoinsChanged(coins)
    }

    /**
     * The first begin starts the tracer and records LISTEN_BEGIN, while later ones resume the
     * tracer. The snapshots taken here are what stopPlayback reports against.
     */
    private fun beginListenSession() {
        if (isSessionStarted) {
            ntuTracer?.resume()
        } else {
            ntuTracer?.start()
            currentBook?.let {
                val model = it.ntuModel
                ReadingRecorder.recordListenAction(
                    NtuAction.LISTEN_BEGIN,
                    it.bookId,
                    model,
                    it.bookTitle ?: ""
                )
            }
            isSessionStarted = true
        }

        val model = currentBook?.ntuModel
        if (model != null) {
            ReadingRecorder.startListenChapter(getCurrentBookId(), getCurrentChapterId(), model)
        }

        lastSnapshot = Pair(getCurrentBookId(), getCurrentChapterId())
        progressSnapshot = Pair(playPosition, duration)
        refreshMarks()
        ReadingRecorder.startRealListen()
    }

    /**
     * Repaginates only when the stored marks belong to another chapter.
     */
    private fun refreshMarks() {
        val chapter = getCurrentChapter() ?: return
        marks?.let { list ->
            if (list.lastOrNull()?.chapterId?.toLong() == chapter.chapterId) return
        }
        marks = ChapterPaginator.paginate(chapter)
        currentMark = findCurrentMark()
    }

    /**
     * Called on every progress tick. Crossing into a new page closes the session as NEXT_PAGE with
     * the old page and opens a new one. currentMark is updated last so the report uses the old
     * page.
     */
    private fun updateMarkIfChanged() {
        val currentMarks = marks ?: return
        if (currentMarks.isEmpty()) return
        if (currentMarks.lastOrNull()?.chapterId?.toLong() == getCurrentChapterId().toLong()) {
            val newMark = findCurrentMark()
            if (newMark != null && newMark != currentMark) {
                stopPlayback(false, true)
                beginListenSession()
                currentMark = newMark
            }
        }
    }

    /**
     * Central handler for player states, also called directly by playChapter. Every state is
     * forwarded to the view and floating widget at the end.
     */
    override fun onStateChange(newState: STATE, error: ERROR) {
        state = newState
        var handled = true

        when (newState) {
            STATE.STARTED -> {
                audioFocusHelper.onPlay()
            }
            STATE.COMPLETED -> {
                audioFocusHelper.onPause()
                audioFocusHelper.onStop()
                // With the END_CHAPTER timer, completion stops the timer instead of advancing to
                // the next chapter.
                if (timer == TIMER.END_CHAPTER) {
                    setTimer(TIMER.UNTIMED)
                } else {
                    playNextChapter()
                }
            }
            STATE.STOPPED -> {
                audioFocusHelper.onPause()
                audioFocusHelper.onStop()
            }
            STATE.IDLE -> {
                onFlagsChanged(true, false)
            }
            STATE.ERROR -> {
                when (error) {
                    ERROR.NETWORK -> {
                        SoundEffectPlayer.play(VOICE.ERROR_NET)
                        handled = false
                    }
                    ERROR.RESOURCE -> {
                        // A resource error refreshes the chapter list and resumes only if over an
                        // hour (3600000 ms) has passed since the last refresh. Otherwise it is
                        // treated as a plain error.
                        if (SystemClock.elapsedRealtime() - lastErrorTime > 3600000) {
                            currentChapter?.let {
                                playProgress = Pair(it.chapterId, playPosition)
                            }
                            currentBook?.let {
                                refreshBookAudios(it.bookId)
                            }
                        } else {
                            SoundEffectPlayer.play(VOICE.ERROR_OTHER)
                            handled = false
                        }
                    }
                    else -> {
                        SoundEffectPlayer.play(VOICE.ERROR_OTHER)
                        handled = false
                    }
                }
                // Unhandled errors clear both flags, which closes the open listening session.
                if (!handled) {
                    onFlagsChanged(false, false)
                }
            }
            else -> {
            }
        }

        // Only a PAUSED state keeps the paused-for-focus flag.
        if (newState != STATE.PAUSED) {
            audioFocusHelper.setPausedForFocus(false)
        }
        audioView?.onStateChanged(newState)
        AudioFloatManager.onStateChanged(newState)
    }

    /**
     * recordAudioPlayRecord runs after the player is dropped but while currentBook is still set. A
     * full reset follows only when no view is attached. forceClose marks the book unshelved in
     * memory.
     */
    fun releasePlayer(forceClose: Boolean = false) {
        player?.stop()
        player = null
        ntuTracer = null
        if (forceClose) {
            currentBook?.shelfed = false
        }
        recordAudioPlayRecord()
        SoundEffectPlayer.stopCurrent()
        BookCoinDelegate.unregisterListener(this)
        if (audioView == null) {
            resetState()
            SoundEffectPlayer.release()
            BookShelfManager.removeListener(this)
        }
    }

    /**
     * Player progress. It also drives page tracking through updateMarkIfChanged.
     */
    override fun onProgress(duration: Long, position: Long) {
        this.duration = duration
        this.playPosition = position
        audioView?.onTimeUpdated(duration, position)
        AudioFloatManager.onTimeUpdated(duration, position)
        updateMarkIfChanged()
    }

    /**
     * A session begins only for playing false with buffering true. Every other combination closes
     * it, and the close counts as completed when the state is STOPPED.
     */
    override fun onFlagsChanged(playing: Boolean, buffering: Boolean) {
        isPlayingState = playing
        isCompleted = buffering
        if (playing || !buffering) {
            AudioTimeTracker.stop()
            stopPlayback(state == STATE.STOPPED, false)
        } else {
            AudioTimeTracker.start()
            beginListenSession()
        }
        audioView?.onFlagsChanged(playing, buffering)
        AudioFloatManager.onPlayableChanged(playing, buffering)
    }

    override fun onPlayingChanged(isPlaying: Boolean) {
        isBuffering = isPlaying
        audioView?.onLoadingChanged(isPlaying)
    }

    fun setSpeed(speed: SPEED) {
        this.speed = speed
        player?.setSpeed(speed)
    }

    /**
     * Any running countdown is cancelled first. A non-positive duration tells the view -1 instead
     * of starting a countdown.
     */
    fun setTimer(timer: TIMER) {
        timerDisposable?.dispose()
        timerDisposable = null
        this.timer = timer
        if (timer.duration > 0) {
            startCountdown(timer.duration.toLong())
        } else {
            audioView?.onTimerTick(-1L)
        }
    }

    /**
     * Pushes a full snapshot to a newly shown view. tryUnlockCurrent may also show the unlock
     * prompt.
     */
    private fun notifyViewState() {
        val chapter = currentChapter
        if (chapter != null) {
            val hasPrev = findPreviousChapter(chapter.chapterId) != null
            val hasNext = findNextChapter(chapter.chapterId) != null
            val locked = tryUnlockCurrent()
            audioView?.onChapterChanged(chapter, hasPrev, hasNext, locked)
        }
        audioView?.onStateChanged(state)
        audioView?.onTimeUpdated(duration, playPosition)
        audioView?.onFlagsChanged(isPlayingState, isCompleted)
        audioView?.onLoadingChanged(isBuffering)
    }

    /**
     * Does not touch the player, session fields or loadBlocked. Callers release the player first.
     */
    private fun resetState() {
        currentBook = null
        chapters = emptyList()
        fromSource = ""
        readEntrance = null
        playProgress = Pair(1L, 0L)
        pendingCostInfo = null

        state = STATE.IDLE
        speed = SPEED.NORMAL
        timer = TIMER.UNTIMED
        timerDisposable?.dispose()
        timerDisposable = null
        playPosition = 0
        duration = 0
        isPlayingState = true
        isCompleted = false
        isBuffering = false
        currentChapter = null
        nextChapter = null
    }

    override fun onBooksRemoved(bookIds: List<Long>) {
        if (bookIds.contains(getCurrentBookId())) {
            currentBook?.shelfed = false
            audioView?.onBooksRemoved(bookIds)
        }
    }

    override fun onBookAdded(bookId: Long, addTime: Long) {
        if (bookId == getCurrentBookId()) {
            currentBook?.shelfed = true
            currentBook?.shelfTime = addTime
            audioView?.onBookAdded(bookId, addTime)
        }
    }

    /**
     * Purchase info reaches the coin delegate even without a book. The view is told only when the
     * free start index or an unlock range changed and chapters are loaded.
     */
    private fun applyPurchaseInfo(info: BookPurchaseInfo) {
        BookCoinDelegate.updateFromPurchaseInfo(info)
        val book = currentBook ?: return

        var changed = false
        if (book.unlockFree != info.startUnlockIndex) {
            changed = true
        }
        book.unlockMode = info.unlockMode
        book.unlockFree = info.startUnlockIndex
        BookRepository.getInstance().updateBookStatus(book)

        val unlockRangeChanged = UnlockManager.getInstance().syncUnlockChapters(
            book.bookId.toInt(), info.getUnlockRanges()
        )
        val unlockAudioRangeChanged = UnlockManager.getInstance().syncUnlockAudioChapters(
            book.bookId.toInt(), info.getAudioUnlockRanges()
        )
        val unlockWhiteRangeChanged = UnlockManager.getInstance().syncUnlockWhiteChapters(
            book.bookId.toInt(), info.getFreeRanges()
        )

        // 只有真正改变时候才会更改
        if ((unlockRangeChanged || unlockAudioRangeChanged || unlockWhiteRangeChanged || changed) &&
            chapters.isNotEmpty()) {
            val bookChapters = book.chapters
            if (!bookChapters.isNullOrEmpty()) {
                audioView?.onBookUpdated(book)
            }
        }
    }

    /**
     * Walks both lists once, assuming the same chapter order. Example: target ids 1, 2, 3 and
     * source ids 2, 3. Source 2 skips target 1, sets target 2 and moves the index to 2. Source 3
     * matches target 3. A source id with no later match runs the index past the end, and every
     * remaining source is then skipped.
     */
    private fun copyUnlockCosts(source: List<ChapterCost>?, target: List<Chapter>) {
        val maxIndex = target.lastIndex
        var index = 0
        for (chapter in source ?: return) {
            if (index > maxIndex) continue
            while (true) {
                val targetChapter = target[index]
                if (targetChapter.chapterId == chapter.chapterId?.toLong()) {
                    targetChapter.unlockCost = chapter.cost ?: 0
                } else if (++index <= maxIndex) {
                    continue
                }
                index++
                break
            }
        }
    }
}
