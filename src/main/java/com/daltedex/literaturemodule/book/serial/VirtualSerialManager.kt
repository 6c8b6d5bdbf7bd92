/*
 * Keeps one persisted lock record for a chapter of one book and runs it through its stages.
 * prepareSerial creates the record once the configured book meets today's unlock count.
 * startSerialShow starts a countdown, and releaseSerial or releaseSpeedUp mark the record released
 * when a timer reports zero remaining. Every change to info is written back as JSON by saveInfo,
 * and the init block reloads it. While enabled, a floating view is added to the content layout of
 * each entered activity. Reader code queries the lock through isChapterAhead, clampChapterId and
 * isCurrentChapter, and listeners registered by key receive remaining-time and book notifications.
 */
package com.daltedex.literaturemodule.book.serial

import android.app.Activity
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import app.util.dimen.DimenUtils
import app.util.json.JsonUtils
import reader.commercial.unlock.callback.ReaderUnlockCallback as BookIdProvider
import com.daltedex.extensions.Interval
import com.daltedex.library.core2.ActivityStack
import com.daltedex.library.core2.TopActivityManager
import com.daltedex.library.adjust.CampaignConfig
import com.daltedex.library.utils.DateUtils2
import com.daltedex.library.utils.LanguageManager
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ScreenUtil
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.book.read.readerpage.ReaderActivity
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.commercial.util.UnlockManager
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.data.net.NetHandler
import com.daltedex.literaturemodule.data.net.module.book.VirtualSerialRequest
import com.daltedex.literaturemodule.dialog.DialogFlags
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

object VirtualSerialManager {
    /** The manager itself, for callers that ask for the shared instance. */
    @JvmStatic
    val instance: VirtualSerialManager
        get() = this


    /**
     * Current record, loaded in init and replaced by reset, resetIfNewDay and prepareSerial; each
     * mutation is followed by saveInfo.
     */
    private var info: VirtualSerialInfo
    /**
     * While this is null, prepareSerial returns before creating a record.
     */
    private var config: VirtualSerialConfig? = null
    /**
     * Set on each activity entry while enabled: "read1" for a BookIdProvider showing the locked
     * book, "read2" for another book, "home" for the home activity class, otherwise "other".
     */
    var entrySource = "other"
        private set
    /**
     * Book id of the last entered BookIdProvider activity, or 0 when the entered activity is not
     * one.
     */
    var readBookId: Long = 0L
        private set
    /**
     * Changed only through setEnabled, so attachFloatView runs on every real change.
     */
    private var enabled = false
    private var lastClickTime = 0L
    /**
     * Locale.ROOT keeps the day key independent of the device locale, so comparing it with
     * info.todayDate stays consistent.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
    /**
     * Keyed by an owner object, so registering again with the same key replaces the earlier
     * listener.
     */
    private val timerCallbacks = hashMapOf<Any, PositionListener>()
    private val bookCallbacks = hashMapOf<Any, OffsetListener>()
    private var serialTimer: Interval? = null
    private var speedTimer: Interval? = null
    /**
     * Built lazily while enabled and set to null when disabled, so the next enable builds a new
     * view.
     */
    private var floatView: VirtualSerialFloatView? = null
    /**
     * Held weakly, so this process-wide object does not keep a finished activity's layout
     * reachable.
     */
    private var parentContainer: WeakReference<FrameLayout>? = null
    /**
     * Position reused as margins when the view is rebuilt; createFloatView replaces non-positive
     * or off-screen values with defaults.
     */
    private var floatX = 0
    private var floatY = 0

    /**
     * Moves the floating view between containers. When enabled, it ensures the view exists,
     * detaches it from a different previous container and adds it to target; a null target only
     * builds the view. When disabled, it saves the position, detaches the view and clears both
     * references.
     */
    private fun attachFloatView(target: FrameLayout?) {
        val oldParent = parentContainer?.get()
        if (enabled) {
            createFloatView()
            if (target == null) return
            // A view can have only one parent, so it must leave the old container before addView
            // on the new one.
            if (oldParent != null && target != oldParent) {
                floatView?.takeIf { it.isAttachedToWindow || it.parent != null }?.let {
                    oldParent.removeView(it)
                }
            }
            floatView?.let { view ->
                if (!view.isAttachedToWindow && view.parent == null) {
                    for (i in 0..view.childCount) {
                        view.getChildAt(i)?.visibility = View.VISIBLE
                    }
                    target.addView(view)
                }
            }
            parentContainer = WeakReference(target)
        } else {
            floatView?.let {
                // The position is saved only when both coordinates are non-zero; otherwise the
                // earlier floatX and floatY stay.
                if (it.x != 0f && it.y != 0f) {
                    floatX = it.mFinalX
                    floatY = it.mFinalY
                }
                if (it.isAttachedToWindow || it.parent != null) {
                    oldParent?.removeView(it)
                }
            }
            floatView = null
            parentContainer = null
        }
    }

    /**
     * Acts only on a real change, so repeated calls neither rebuild nor detach the view. Enabling
     * only builds the view; the next onActivityEnter adds it.
     */
    fun setEnabled(value: Boolean) {
        if (value) {
            if (!enabled) {
                enabled = true
                attachFloatView(null)
            }
        } else {
            if (enabled) {
                enabled = false
                attachFloatView(null)
            }
        }
    }

    fun setConfig(config: VirtualSerialConfig?) {
        this.config = config
    }

    fun onActivityEnter(activity: Activity) {
        // Runs before the enabled check because it may enable the manager, letting this same call
        // attach the view.
        resumeSpeedUpIfNeeded()
        if (!enabled) return
        val contentView = findContentLayout(activity) ?: return
        // Cleared first so that entering a non-BookIdProvider activity leaves 0.
        readBookId = 0L
        entrySource = if (activity is BookIdProvider) {
            readBookId = activity.bookId
            if (readBookId == info.bookId) "read1" else "read2"
        } else {
            if (activity.javaClass.canonicalName == "com.daltedex.smartdialer.home.HomeActivity") "home" else "other"
        }
        attachFloatView(contentView)
    }

    /**
     * Returns the activity's android.R.id.content frame, or null if the lookup throws.
     */
    private fun findContentLayout(activity: Activity): FrameLayout? {
        return try {
            activity.window.decorView.findViewById(android.R.id.content)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Detaches only when the given activity's content layout is the current container; floatView
     * itself is kept for the next attach.
     */
    fun removeFloatView(activity: Activity) {
        if (!enabled) return
        val oldContainerView = findContentLayout(activity) ?: return
        val containerView = parentContainer?.get() ?: return
        if (oldContainerView == containerView) {
            floatView?.takeIf { it.isAttachedToWindow || it.parent != null }?.let {
                containerView.removeView(it)
            }
            parentContainer = null
        }
    }

    /**
     * Builds the 88 by 92 dp view once, placed by top-start margins. Example: on a 1080 px wide
     * screen where 88 dp is 264 px, an unset floatX of 0 becomes 1080 - 264 = 816.
     */
    private fun createFloatView() {
        if (floatView == null) {
            val width = ScreenUtil.getScreenWidth()
            val height = ScreenUtil.getScreenHeight()
            if (floatX <= 0 || floatX >= width) {
                floatX = width - DimenUtils.dpToPx(88)
            }
            if (floatY <= 0 || floatY >= height) {
                floatY = height - DimenUtils.dpToPx(328)
            }

            val lp = FrameLayout.LayoutParams(
                DimenUtils.dpToPx(88),
                DimenUtils.dpToPx(92)
            ).apply {
                gravity = Gravity.START or Gravity.TOP
                setMargins(floatX, floatY, 0, 0)
            }

            val context = TopActivityManager.getInstance().mainAppContext
            floatView = VirtualSerialFloatView(context)
            floatView?.layoutParams = lp
        }
    }

    /**
     * Unlike stop, this also replaces info with an empty record and persists it, which drops
     * todayDate as well.
     */
    fun reset() {
        config = null
        cancelSerialTimer()
        cancelSpeedTimer()
        setEnabled(false)
        info = VirtualSerialInfo()
        saveInfo()
    }

    fun getInfo(): VirtualSerialInfo {
        return info
    }

    fun stop() {
        config = null
        cancelSerialTimer()
        cancelSpeedTimer()
        setEnabled(false)
    }

    /**
     * A record whose countdown is showing survives a day change. Otherwise a stored day key that
     * differs from today's replaces the record with an empty one stamped with today.
     */
    fun resetIfNewDay() {
        if (info.isSerialShow) return
        val today = dateFormat.format(Date())
        if (today != info.todayDate) {
            info = VirtualSerialInfo().apply {
                this.todayDate = today
            }
            saveInfo()
        }
    }

    /**
     * Starts the countdown only once per record. For a matching book it sets the flag, stamps the
     * start time, persists, starts the timer and reports "start"; in every other case it returns
     * false.
     */
    fun startSerialShow(bookId: Long): Boolean {
        if (info.bookId == bookId && !info.isSerialShow) {
            info.isSerialShow = true
            info.serialShowTs = System.currentTimeMillis()
            saveInfo()
            startSerialTimer()
            reportSerialEvent("start")
            return true
        }
        return false
    }

    fun getShowDelayMillis(bookId: Long): Long {
        if (info.bookId == bookId && !info.isSerialShow) {
            // Time until one second past getTomorrowStartMillis. Example: if that point is 3 600
            // 000 ms away, the result is 3 601 000; a non-matching book or an already started
            // countdown gives -1.
            return (DateUtils2.getTomorrowStartMillis() - System.currentTimeMillis()) + 1000L
        }
        return -1L
    }

    fun prepareSerial(bookId: Long, chapterId: Int) {
        resetIfNewDay()
        // Creates a record only when no serial record exists, the book matches both config.bookId
        // and the campaign book id, and today's unlock count has reached config.unlockChapters.
        if (info.isSerial || config == null) return
        if (bookId != config?.bookId) return
        if (CampaignConfig.getBookIdOutsideSpecialRange()?.toLong() != bookId) return
        val todayCount = ReadTimeTracker.instance.getTodayBookUnlockTimes(bookId)
        if (todayCount < config!!.unlockChapters) return
        val lastChapter = UnlockManager.getInstance().getLastUnlockChapter(bookId)
        // Picks the first entry in list order that is not below either the last unlocked chapter
        // or the current chapter, and locks the chapter after it. Example: entries [10, 20], last
        // unlocked 12 and current 15 pick 20, so chapter 21 is locked.
        val targetChapter = config!!.serialChapters.find { lastChapter <= it && chapterId <= it }
        if (targetChapter != null) {
            info = VirtualSerialInfo().apply {
                // todayDate is carried over so that resetIfNewDay does not wipe the new record
                // later the same day.
                this.todayDate = info.todayDate
                this.bookId = bookId
                this.chapterId = targetChapter + 1
                this.lockTime = config!!.lockTime
                this.speedTime = config!!.speedTime
            }
            saveInfo()
        }
    }

    /**
     * Looks up the locked book through ioMainTransformer and passes it to onAction with the lock
     * chapter; an error passes (null, 0).
     */
    fun getVirtualSerialBook(onAction: (Book?, Int) -> Unit) {
        Observable.just(info.bookId to info.chapterId)
            .map(VirtualSerialBookMapper.INSTANCE)
            .compose(LifecycleTransformers.ioMainTransformer())
            .subscribeEx {
                onError {
                    onAction(null, 0)
                }
                onSuccess {
                    onAction(it.first, it.second)
                }
            }
    }

    /**
     * Does nothing for an invalid record or one whose countdown has not started. Any running timer
     * is replaced; each tick sends info.remainTime to the timer listeners, and a value of 0
     * releases the lock.
     */
    fun startSerialTimer() {
        if (info.isInvalid || !info.isSerialShow) {
            return
        }
        serialTimer?.cancel()
        serialTimer = Interval(-1L, 1L, TimeUnit.SECONDS).apply {
            subscribe {
                val remainTime = info.remainTime
                dispatchRemainTime(remainTime)
                if (remainTime == 0) {
                    releaseSerial()
                }
            }
        }.start()
    }

    fun cancelSerialTimer() {
        serialTimer?.cancel()
        serialTimer = null
    }

    /**
     * releasedType keeps the first cause: 2 when speed-up is on, 1 otherwise, while releaseSpeedUp
     * sets 3. The timer stops before the listeners run, and then the top activity handles the end
     * of speed-up, the remind dialog and a reader resync.
     */
    private fun releaseSerial() {
        info.isReleased = true
        if (info.releasedType == 0) {
            info.releasedType = if (info.isSpeedUp) 2 else 1
        }
        saveInfo()
        cancelSerialTimer()
        reportSerialEvent("end")
        notifyBookCallbacks(info.bookId)

        val act = ActivityStack.getInstance().topActivity
        if (act != null) {
            endSpeedUpOnActivity(act)
            showRemindDialog(act)
            syncReaderProgress(act)
        }
    }

    /**
     * Allows one speed-up per record. The flag is persisted before startSpeedTimer so that its
     * guard passes.
     */
    fun startSpeedUp(bookId: Long) {
        if (info.bookId == bookId && !info.isSpeedUp) {
            info.isSpeedUp = true
            saveInfo()
            startSpeedTimer()
        }
    }

    fun startSpeedTimer() {
        // Each tick increments and persists speedDuration, so the elapsed speed-up time is stored
        // every second. The remaining time goes to the float view and the listeners, and a value
        // of 0 triggers releaseSpeedUp.
        if (!info.isSerial || !info.isSpeedUp || info.isSpeedReleased) {
            return
        }
        speedTimer?.cancel()
        speedTimer = Interval(-1L, 1L, TimeUnit.SECONDS).apply {
            subscribe {
                info.speedDuration++
                saveInfo()
                val remainTime = info.speedRemainTime
                floatView?.onChapterChanged(remainTime)
                dispatchSpeedRemainTime(remainTime)
                if (remainTime == 0) {
                    releaseSpeedUp()
                }
            }
        }.start()
    }

    fun cancelSpeedTimer() {
        speedTimer?.cancel()
        speedTimer = null
    }

    private fun releaseSpeedUp() {
        // Captured before isReleased is set, so the "end" report and the book listeners fire only
        // if the serial countdown had not already released the record.
        val changed = !info.isReleased
        info.isReleased = true
        info.isSpeedReleased = true
        if (info.releasedType == 0) {
            info.releasedType = 3
        }
        saveInfo()
        cancelSerialTimer()
        cancelSpeedTimer()
        if (changed) {
            reportSerialEvent("end")
            notifyBookCallbacks(info.bookId)
        }

        val act = ActivityStack.getInstance().topActivity
        if (act != null) {
            showRemindDialog(act)
            syncReaderProgress(act)
        }
    }

    /**
     * Ends speed-up after release, only for English or Spanish, and only when the activity is not
     * a BookIdProvider or shows the locked book; the view and listeners then receive 0.
     */
    fun endSpeedUpOnActivity(activity: Activity) {
        if (!info.isReleased || !info.isSpeedUp || info.isSpeedReleased) {
            return
        }
        if (!LanguageManager.instance.isEnglishOrSpanish()) {
            return
        }
        if (activity !is BookIdProvider || activity.bookId == info.bookId) {
            info.isSpeedReleased = true
            saveInfo()
            cancelSpeedTimer()
            floatView?.onChapterChanged(0)
            dispatchSpeedRemainTime(0)
        }
    }

    private fun resumeSpeedUpIfNeeded() {
        // While a speed-up has not yet been followed by continued reading, each activity entry
        // enables the view again.
        if (info.isContinueRead || !info.isSpeedUp) {
            return
        }
        if (!LanguageManager.instance.isEnglishOrSpanish()) {
            return
        }
        setEnabled(true)
    }

    fun isReleasedAndNotContinued(bookId: Long): Boolean {
        return if (info.bookId == bookId && info.isReleased) !info.isContinueRead else false
    }

    /**
     * 阅读器章节变化回调:
     * 虚拟连载已释放且未继续阅读时,若章节不小于vs的chapterId,则结束该书的vs效果
     */
    fun onChapterChanged(bookId: Long, chapterId: Int) {
        // Reaching the lock chapter or a later one marks reading as continued: speed-up ends, the
        // view is disabled and the book listeners are told. Example: with lock chapter 21, chapter
        // 20 returns early and chapter 21 ends the effect.
        if (info.bookId == bookId && info.isReleased && !info.isContinueRead) {
            if (info.chapterId > chapterId) {
                return
            }
            info.isSpeedReleased = true
            info.isContinueRead = true
            saveInfo()
            cancelSpeedTimer()
            setEnabled(false)
            notifyBookCallbacks(bookId)
        }
    }

    /**
     * Applies only to the reader showing the locked book; it checks the reader's current chapter,
     * then reloads that chapter so the released state shows.
     */
    private fun syncReaderProgress(activity: Activity) {
        if (activity !is BookIdProvider) {
            return
        }
        if (activity.bookId != info.bookId) {
            return
        }
        onChapterChanged(info.bookId, activity.currentChapterIndex)
        activity.reloadCurrentChapter()
    }

    fun registerTimerCallback(any: Any, callback: PositionListener) {
        timerCallbacks[any] = callback
    }

    fun unregisterTimerCallback(any: Any) {
        timerCallbacks.remove(any)
    }

    private fun dispatchRemainTime(time: Int) {
        // Iterates over a copy, so a listener can unregister itself during dispatch without a
        // ConcurrentModificationException.
        HashMap(timerCallbacks).let { map ->
            map.values.forEach { it.onPageChanged(time) }
            map.clear()
        }
    }

    private fun dispatchSpeedRemainTime(time: Int) {
        HashMap(timerCallbacks).let { map ->
            map.values.forEach { it.onChapterChanged(time) }
            map.clear()
        }
    }

    fun registerBookCallback(any: Any, callback: OffsetListener) {
        bookCallbacks[any] = callback
    }

    fun unregisterBookCallback(any: Any) {
        bookCallbacks.remove(any)
    }

    private fun notifyBookCallbacks(bookId: Long) {
        HashMap(bookCallbacks).let { map ->
            map.values.forEach { it.onOffsetChanged(bookId) }
            map.clear()
        }
    }

    /**
     * True only for a chapter strictly after the lock chapter of the same book. resetIfNewDay runs
     * first, so a record from an earlier day is cleared before the check.
     */
    fun isChapterAhead(bookId: Long, chapterId: Long): Boolean {
        resetIfNewDay()
        if (info.isInvalid) {
            return false
        }
        return info.bookId == bookId && chapterId > info.chapterId
    }

    /**
     * Example: with lock chapter 21, a request for 25 becomes 21 and 18 is unchanged; other books
     * and invalid records pass through.
     */
    fun clampChapterId(bookId: Long, chapterId: Long): Long {
        resetIfNewDay()
        if (info.isInvalid) {
            return chapterId
        }
        return if (info.bookId == bookId) {
            // Chapters after the lock chapter are lowered to it, so navigation cannot land
            // later.
            chapterId.coerceAtMost(info.chapterId.toLong())
        } else {
            chapterId
        }
    }

    fun isCurrentChapter(bookId: Long, chapterId: Int): Boolean {
        resetIfNewDay()
        if (info.isInvalid) {
            return false
        }
        return info.bookId == bookId && info.chapterId == chapterId
    }

    /**
     * Within 600 ms of the last accepted click on the locked book, this returns true without
     * moving the stamp, so rapid taps stay blocked until a 600 ms gap. Other books are not
     * throttled.
     */
    fun isClickTooFast(bookId: Long): Boolean {
        if (info.isInvalid) {
            return false
        }
        if (info.bookId == bookId) {
            val cur = SystemClock.elapsedRealtime()
            if (cur - lastClickTime < 600) {
                return true
            }
            lastClickTime = cur
        }
        return false
    }

    /**
     * Shows the dialog at most once per record, because isRemindShow is saved before showing. It
     * is skipped in ReaderActivity and in any host that is not a FragmentActivity, and also when
     * DialogFlags reports the queue unavailable.
     */
    fun showRemindDialog(activity: Activity) {
        if (!info.isReleased || info.isRemindShow || info.isContinueRead) {
            return
        }
        if (!LanguageManager.instance.isEnglishOrSpanish()) {
            return
        }
        if (activity !is FragmentActivity) {
            return
        }
        if (activity is ReaderActivity) {
            return
        }
        val fragmentManager = activity.supportFragmentManager
        if (!DialogFlags.isQueueAvailable(fragmentManager)) {
            return
        }
        info.isRemindShow = true
        saveInfo()
        val source = if (activity.javaClass.canonicalName == "com.daltedex.smartdialer.home.HomeActivity")
            "home" else "other"
        VirtualSerialDialog.show(fragmentManager, source)
    }

    private fun reportSerialEvent(action: String) {
        val rq = VirtualSerialRequest(action, info.bookId, info.lockTime)
        NetHandler.Inst.doVirtualSerial(rq)
    }

    /**
     * When toJson returns null, nothing is written and the previously stored JSON stays.
     */
    private fun saveInfo() {
        JsonUtils.toJson(info)?.let {
            PreferenceStore.instance.putString("key_virtual_serial_info", it)
        }
    }

    /**
     * Blank, unparsable or null-parsed JSON each fall back to an empty record, so info is assigned
     * on every path.
     */
    init {
        val json = PreferenceStore.instance.getString("key_virtual_serial_info")
        info = try {
            if (json.isBlank()) VirtualSerialInfo() else JsonUtils.fromJson(json, VirtualSerialInfo::class.java)
                ?: VirtualSerialInfo()
        } catch (e: Exception) {
            VirtualSerialInfo()
        }
    }

    /**
     * Maps (bookId, chapterId) to (the book from BookRepository, chapterId); getVirtualSerialBook
     * reuses one shared instance.
     */
    private class VirtualSerialBookMapper : Function<Pair<Long, Int>, Pair<Book?, Int>> {
        override fun apply(t: Pair<Long, Int>): Pair<Book?, Int> {
            val book = BookRepository.getInstance().getBookById(t.first)
            return book to t.second
        }

        companion object {
            val INSTANCE = VirtualSerialBookMapper()
        }
    }
}
