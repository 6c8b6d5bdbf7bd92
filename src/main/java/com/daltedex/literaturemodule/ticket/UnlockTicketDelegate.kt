/*
 * Keeps the process-wide unlock-ticket state in a singleton: the server ticket account, a saved
 * record of book ids unlocked by ticket, and an in-memory unlocking flag that registered listeners
 * are told about. The account is set through setAccount by refreshTicket, doFirstPayTicket or
 * doUnlockTicket, and the last two also wipe the record. Book queries go through getTicketSummary,
 * so ids in the record only count while the account has tickets and a positive coinReplaceNum.
 * onStoreEntered raises the unlocking flag and finishUnlocking lowers it, and showNewBookMark
 * answers false while it is lowered. The record is loaded from preferences in init and written
 * back by saveRecord after each change.
 */
package com.daltedex.literaturemodule.ticket

import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.ResUtils
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.book.read.readerpage.local.BookRepository
import com.daltedex.literaturemodule.book.read.util.ReadTimeTracker
import com.daltedex.literaturemodule.book.store.StoreBaseFragment
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.data.db.entity.Book
import com.daltedex.literaturemodule.global.ActivityLauncher
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.ticket.listener.IUnlockTicketListener
import com.daltedex.literaturemodule.ticket.bean.UnlockTicketAccount
import com.daltedex.literaturemodule.ticket.bean.UnlockTicketRecord
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareUnlockTicketEntity
import com.daltedex.literaturemodule.welfare.dialog.WelfareTipsDialog
import com.google.gson.Gson
import io.reactivex.Observable
import kotlin.math.ceil

object UnlockTicketDelegate {

    /** The queue's check for the exit ticket popup (same as [canGetTicket]). */
    fun canShow(): Boolean = canGetTicket()

    /**
     * Created on first use; refreshTicket builds its own BookCoinRepository instead of using this
     * one.
     */
    private val mService: BookCoinRepository by lazy {
        BookCoinRepository()
    }

    /**
     * Set to true only by onStoreEntered and cleared only by finishUnlocking; it gates
     * showNewBookMark and listener notifications.
     */
    private var unlocking = false
    /**
     * Stops doUnlockTicket from starting a second request while one is in flight; such a call
     * returns without invoking onAction.
     */
    @Volatile
    private var requesting = false
    private var account: UnlockTicketAccount? = null

    /**
     * Saved as JSON under KEY_UNLOCK_TICKET_RECORD; its books collection holds the ids of books
     * unlocked by ticket.
     */
    private var record: UnlockTicketRecord
    /**
     * Caches showNewBookMark answers by book id; resetRecord replaces it with an empty map.
     */
    private var bookMarkCache: MutableMap<Long, Boolean> = mutableMapOf()
    /**
     * Keyed by owner object, so adding a listener under an existing key replaces the old one.
     */
    private val listeners = HashMap<Any, IUnlockTicketListener>()

    /**
     * A blank or unparsable saved string gives a fresh empty record, so a bad preference value
     * does not throw on first access.
     */
    init {
        val savedJson: String = PreferenceStore.instance.getString("KEY_UNLOCK_TICKET_RECORD")
        record = if (savedJson.isBlank()) {
            UnlockTicketRecord()
        } else try {
            Gson().fromJson(savedJson, UnlockTicketRecord::class.java)
        } catch (e: Exception) {
            UnlockTicketRecord()
        }
    }

    /**
     * updateTimestamp runs before the account is stored; passing null clears the account.
     */
    fun setAccount(account: UnlockTicketAccount?) {
        account?.updateTimestamp()
        UnlockTicketDelegate.account = account
    }

    /**
     * Also ends unlocking with success false, so listeners are not notified.
     */
    fun clearAccount() {
        account = null
        finishUnlocking()
    }
    
    /**
     * Clears the new-book cache along with the record, because cached answers depend on the
     * record's books.
     */
    fun resetRecord() {
        bookMarkCache = mutableMapOf()
        record = UnlockTicketRecord()
        saveRecord()
    }

    /**
     * True when the welfare entity merely exists, even if it cannot be claimed.
     */
    fun hasTicket() = getTicketSummary() != null || getWelfareTicketEntity() != null

    /**
     * Returns (total tickets, latest expiry in seconds, first ticket's coinReplaceNum) after
     * checkInvalidTicket; null when there is no account, the total is 0, the list is null or
     * empty, or coinReplaceNum is not positive.
     */
    private fun getTicketSummary(): Triple<Int, Long, Int>? {
        return account?.run {
            checkInvalidTicket()
            val totalTicketNum = getAllTicketNum()
            if (totalTicketNum > 0) {
                val latestExpireInSec = getLatestExpireInSec()
                ticketList?.firstOrNull()?.run {
                    if (coinReplaceNum > 0) Triple(totalTicketNum, latestExpireInSec, coinReplaceNum)
                    else null
                }
            } else null
        }
    }

    /**
     * A claimable welfare ticket under the experiment wins and pairs its count with -100L instead
     * of an expiry; otherwise the account's count and latest expiry seconds are used.
     */
    fun getAvailableTicket(): Pair<Int, Long>? {
        getWelfareTicketEntity()?.let {
            if (it.canGet() && EzUtil.isUnlockTicketExp) {
                return it.ticketNum to -100L
            }
        }
        getTicketSummary()?.let {
            return it.first to it.second
        }
        return null
    }

    fun getWelfareTicketEntity(): WelfareUnlockTicketEntity? {
        return WelfareManager.getUnlockCouponTask()?.unlockTicketAct
    }

    /**
     * Rounds seconds up to whole days: a duration of 90000 gives 90000/86400 = 1.04, which becomes
     * 2; no entity gives 0.
     */
    fun getRemainingDays(): Int {
        return ceil(((getWelfareTicketEntity()?.duration) ?: (0).toLong()).toDouble() / (3600 * 24)).toInt()
    }

    /**
     * With no account the defaults are 0 tickets, 3 originally granted and 0 reward coins.
     */
    fun getTicketCounts(): Triple<Int, Int, Int> =
            Triple(account?.getAllTicketNum() ?: 0,
                    account?.getAllTicketOriginNum() ?: 3,
                    account?.getAllTicketRewardCoins() ?: 0)

    fun getTotalTicketNum() = account?.getAllTicketNum() ?: 0

    /**
     * Same rounding as getRemainingDays: 1 second left counts as 1 day.
     */
    fun getLatestExpireDays(): Int {
        return ceil(((account?.getLatestExpireInSec()) ?: (0).toLong()).toDouble() / (3600 * 24)).toInt()
    }

    fun getLatestTicketInfo(): Pair<Int, Int> {
        return Pair(account?.getLatestTicketNum() ?: 0, getLatestExpireDays())
    }

    /**
     * A count of zero or less ends unlocking with success true, which tells listeners false.
     */
    fun updateTicketNum(num: Int) {
        account?.updateTicketNum(num)
        if (num <= 0) {
            finishUnlocking(true)
        }
    }

    /**
     * Without a usable summary a book in the record still reports as locked.
     */
    fun isBookUnlocked(bookId: Long) = getTicketSummary()?.run { record.books.contains(bookId) } ?: false

    /**
     * The day is refreshed first so the exit-dialog flag is read for the current day; once that
     * dialog was shown, nothing can be claimed.
     */
    fun canGetTicket(): Boolean {
        AppStateCache.refreshDayIfNew()
        if (AppStateCache.isUnlockTicketExitDlgShow()) {
            return false
        }
        
        val welfareTicketEntity = getWelfareTicketEntity()
        return welfareTicketEntity?.canGet() == true
    }
    
    /**
     * Iterates a copy so a callback that adds or removes listeners does not change the map being
     * iterated.
     */
    private fun notifyListeners(result: Boolean) {
        val copied = HashMap(listeners)
        copied.values.forEach { callback ->
            callback.onResult(result)
        }
        copied.clear()
    }

    /**
     * The default only applies while a summary exists; without one the result is false whatever
     * default is.
     */
    fun isUnlockedOrDefault(bookId: Long, default: Boolean) = getTicketSummary()?.run { record.books.contains(bookId) || default } ?: false

    /**
     * Records the book only while tickets remain and it has no tracked read time; a duplicate id
     * is skipped and nothing is saved.
     */
    fun unlockBook(bookId: Long) {
        getTicketSummary()?.let {
            if (ReadTimeTracker.getTotalBookReadTime(bookId) <= 0)
                if (!record.books.contains(bookId)) {
                    record.books.add(bookId)
                    saveRecord()
                }
        }
    }

    /**
     * need is charCnt divided by coinReplaceNum, rounded up: 2500 chars at 1000 gives 2 + 1 = 3,
     * so at least 3 tickets are required. A charCnt of 0 gives need 0 and null. The summary
     * guarantees a positive divisor.
     */
    fun calcTicketUse(bookId: Long, charCnt: Int): Pair<Int, Triple<Int, Long, Int>>? {
        return getTicketSummary()?.run {
            if (!record.books.contains(bookId)) return null
            val need = charCnt / third + if (charCnt % third > 0) 1 else 0
            if (need > 0 && first >= need) {
                Pair(need, this)
            } else null
        }
    }

    /**
     * Retries once after 1000 ms; a non-empty account replaces the current one, clears the record,
     * sets the welfare entity status to 200 and clears reward status, otherwise onAction gets
     * false.
     */
    fun doFirstPayTicket(onAction: (success: Boolean) -> Unit) {
        subscribeEx(mService.firstPayUnlockTicket()
                .compose(LifecycleTransformers.ioMainTransformer())
                .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess { account ->
                if (account != null && !account.isEmpty()) {
                    setAccount(account)
                    resetRecord()
                    getWelfareTicketEntity()?.status = 200
                    WelfareManager.clearRewardStatusThree()
                    onAction(true)
                } else {
                    onAction(false)
                }
            }
            onError {
                onAction(false)
            }
        }
    }

    /**
     * The account changes only when the response data is present, and a null unlockTicketAccount
     * clears it; errors are ignored and the record is kept.
     */
    fun refreshTicket() {
        subscribeEx(BookCoinRepository().getPurchaseConfig()
                .compose(LifecycleTransformers.ioMainTransformer())
                .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess { data ->
                data.data?.run {
                    setAccount(unlockTicketAccount)
                }
            }
            onError {
                
            }
        }
    }
    
    /**
     * Writes the whole record each time, so the preference always matches memory after a change.
     */
    private fun saveRecord() {
        val str = Gson().toJson(record)
        PreferenceStore.instance.putString("KEY_UNLOCK_TICKET_RECORD", str)
    }

    /**
     * 检测是否是新书
     * @param book 待检测的书籍
     * @param callback 回调检测结果
     */ 
    fun showNewBookMark(book: Book, callback: (success: Boolean) -> Unit) {
        // While unlocking is off the answer is false and is not cached.
        if (!unlocking) {
            callback(false)
            return
        }
        val bookId = book.bookId
        bookMarkCache[bookId]?.let {
            callback(it)
            return
        }
        // Books unlocked by ticket always show the new mark.
        if (record.books.contains(bookId)) {
            bookMarkCache[bookId] = true
            callback(true)
            return
        }
        // Any known read time, on the object or tracked, means the book is not new.
        if (book.lastReadTime > 0 || ReadTimeTracker.getTotalBookReadTime(bookId) > 0) {
            bookMarkCache[bookId] = false
            callback(false)
            return
        }
        // isQueryDB means the database was already read for this instance and its read time copied
        // over, so a read time still at zero means new.
        if (book.isQueryDB) {
           bookMarkCache[bookId] = true
            callback(true)
            return
        }
        // Reads the stored book off the main thread, copies a positive lastReadTime onto the
        // object and flags it as queried; only a successful result is cached, and an error answers
        // false.
        subscribeEx(Observable.just(book).map {
            val lastReadTime = BookRepository.instance.getBookById(it.bookId)?.lastReadTime ?: 0L
            if (lastReadTime > 0) {
                it.lastReadTime = lastReadTime
            }
            it.isQueryDB = true
            Pair(it.bookId, lastReadTime <= 0)
        }.compose(LifecycleTransformers.ioMainTransformer())) {
            onSuccess { pair: Pair<Long, Boolean> ->
                bookMarkCache[pair.first] = pair.second
                callback(pair.second)
            }
            onError {
                callback(false)
            }
        }
    }

    fun addListener(any: Any, listener: IUnlockTicketListener) {
        listeners[any] = listener
    }

    fun removeListener(any: Any) {
        listeners.remove(any)
    }
    
    /**
     * Only acts while unlocking; listeners hear false only when success is true, so clearAccount
     * ends unlocking silently.
     */
    fun finishUnlocking(success: Boolean = false) {
        if (unlocking) {
            unlocking = false
            if (success) {
                notifyListeners(false)
            }
        }
    }
    
    /**
     * The store tab is opened whether or not the experiment is on; listeners hear true only on the
     * change from not unlocking to unlocking.
     */
    fun onStoreEntered() {
        StoreBaseFragment.markPending()
        ActivityLauncher.openHomeTabSlide(1)
        if (!EzUtil.isUnlockTicketExp) {
            return
        }
        
        if (!unlocking) {
            unlocking = true
            notifyListeners(true)
        }
    }
    
    /**
     * requesting is cleared on both success and error so the next call can proceed; the success
     * handling matches doFirstPayTicket.
     */
    fun doUnlockTicket(onAction: (Boolean) -> Unit) {
        if (requesting) return
        requesting = true
        subscribeEx(mService.receiveUnlockTicket()
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess { account ->
                if (account != null && !account.isEmpty()) {
                    setAccount(account)
                    resetRecord()
                    getWelfareTicketEntity()?.status = 200
                    WelfareManager.clearRewardStatusThree()
                    onAction(true)
                } else {
                    onAction(false)
                }
                requesting = false
            }
            onError {
                onAction(false)
                requesting = false
            }
        }
    }
    
    /**
     * 解锁券入口曝光打点
     */ 
    fun trackEntranceShow(location: String) {
        // Status is "get" when the welfare ticket can be claimed, otherwise "use"; num is 0
        // without an entity.
        val entity = getWelfareTicketEntity()
        EventReporter.reportPath("unlock_ticket_entrance_show", mapOf("location" to location,
                "status" to if (entity?.canGet() == true) "get" else "use",
                "num" to (entity?.ticketNum ?: 0)))
    }

    /**
     * 解锁券入口点击打点
     */
    fun trackEntranceClick(location: String, action: String) {
        val entity = getWelfareTicketEntity()
        EventReporter.reportPath("unlock_ticket_entrance_click", mapOf("location" to location,
                "status" to if (entity?.canGet() == true) "get" else "use",
                "num" to (entity?.ticketNum ?: 0),
                "action" to action))
    }

    /**
     * 提示弹窗展示
     */
    fun showTipsDialog(activity: FragmentActivity?, location: String) {
        // With no activity nothing is reported or shown. The show event is sent before the dialog
        // opens, and the close event on any dismiss result if the dialog was returned.
        if (activity == null) return
        val title = ResUtils.getString2(R.string.joy_unlock_ticket_001)
        val tips = mutableListOf<String>()
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_002))
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_003))
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_004))
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_005))
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_006))
        tips.add(ResUtils.getString2(R.string.joy_unlock_ticket_007))
        EventReporter.reportPath("unlock_ticket_pop", mapOf("location" to location, "action" to "show"))
        WelfareTipsDialog.show(activity.supportFragmentManager, title, tips, R.drawable.shape_ticket_tip_point)?.setDismissCallback(object : BaseDialogFragment.DismissCallback {
            override fun onDismissResult(result: Boolean) {
                EventReporter.reportPath("unlock_ticket_pop", mapOf("location" to location, "action" to "close"))
            }
        })
    }

    /**
     * 刷点券领取成功弹窗点击
     */
    fun trackSuccessPopClick(location: String, action: String) {
        // The count is read from the welfare entity at click time, 0 when it is missing.
        EventReporter.reportPath("unlock_ticket_get_success_pop_click", mapOf("location" to location,
                "num" to (getWelfareTicketEntity()?.ticketNum ?: 0),
                "action" to action))
    }

    /** Drops the signed-out account's tickets and its unlocked-book record. */
    fun reset() {
        // The account is cleared first, ending unlocking silently, then the record and cache are
        // emptied and saved.
        clearAccount()
        resetRecord()
    }

    /** A first-read book is recorded as unlocked by ticket while tickets remain. */
    fun onBookFirstRead(bookId: Long) = unlockBook(bookId)

    /** The reader unlocks chapters on its own when the book was unlocked by ticket. */
    fun shouldAutoUnlock(bookId: Long): Boolean = isBookUnlocked(bookId)

    /**
     * Same as showNewBookMark, including the false answer while unlocking is off.
     */
    fun checkNewBook(book: Book, callback: (Boolean) -> Unit) = showNewBookMark(book, callback)

    /** True once the account holds tickets, so the first-pay reward is not asked for again. */
    fun hasReceivedFirstPay(): Boolean = account?.isEmpty() == false

    /**
     * Same request and success handling as doFirstPayTicket.
     */
    fun checkFirstPayReward(onAction: (success: Boolean) -> Unit) = doFirstPayTicket(onAction)

    /** The rules entrance: reports the click and shows the rules dialog. */
    fun trackEntranceShowOrClick(activity: FragmentActivity?, location: String) {
        // The click is reported with action "rules" before the dialog reports its own show event.
        trackEntranceClick(location, "rules")
        showTipsDialog(activity, location)
    }
}
