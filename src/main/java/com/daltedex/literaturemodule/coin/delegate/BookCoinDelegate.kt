/*
 * Keeps one app-wide record of the user's coin balance, chapter and episode prices, unlock flags,
 * order count and a consumption status, and persists it to PreferenceStore as JSON. Each setter
 * changes the in-memory BookCoinInfo and then calls saveInfo, which rewrites the whole record.
 * queryBalance fetches the balance from the server, forwards the no-ad card and VIP fields, and
 * passes the balance to updateBalance. updateBalance and advanceConsumeStatus move the consumption
 * status through its states. Registered CoinActionListeners hear of balance changes through
 * onProgress and of refreshes through onCoinRefresh.
 */
package com.daltedex.literaturemodule.coin.delegate

import app.util.json.JsonUtils
import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.utils.ActiveDayTracker
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.PreferenceStore
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.coin.bean.BookPurchaseInfo
import com.daltedex.literaturemodule.coin.listener.CoinActionListener
import com.daltedex.literaturemodule.coin.model.BookCoinRepository
import com.daltedex.literaturemodule.vip.delegate.VipDelegate

object BookCoinDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: BookCoinDelegate get() = this

    /**
     * Read once, when the object is first used. A blank cache, a parse that returns null and a
     * parse that throws all fall back to a default BookCoinInfo. After that the instance is
     * changed field by field and is never reloaded from the cache.
     */
    private var bookCoinInfo: BookCoinInfo = PreferenceStore.getString("book_coin_info").let { stringCache ->
        try {
            if (stringCache.isBlank()){
                BookCoinInfo()
            }else{
                JsonUtils.fromJson<BookCoinInfo>(stringCache, BookCoinInfo::class.java) ?: BookCoinInfo()
            }
        }catch (e: Exception) {
            BookCoinInfo()
        }
    }

    /**
     * Set while a balance request is in flight, so that overlapping queryBalance calls are dropped
     * rather than queued.
     */
    @Volatile
    private var queryingBalance = false

    /**
     * Listeners are keyed by owner, so registering the same owner again replaces its earlier
     * listener.
     */
    private val listeners: HashMap<Any, CoinActionListener> = HashMap()

    private fun isConsumeInvalid(): Boolean {
        // An empty status also counts as invalid. The first purchase therefore goes through the ""
        // branch of advanceConsumeStatus.
        return bookCoinInfo.consumeStatus == "" || bookCoinInfo.consumeStatus == "invalid"
    }

    /**
     * 将数据保存到本地缓存
     */
    private fun saveInfo() {
        // When toJson returns null, nothing is written and the in-memory change is kept only for
        // this process.
        val stringCache = JsonUtils.toJson(bookCoinInfo)
        if (stringCache != null) {
            PreferenceStore.putString("book_coin_info", stringCache)
        }
    }

    fun isAutoUnlock(): Boolean = bookCoinInfo.autoUnlock

    fun isUnlocked(): Boolean =  bookCoinInfo.isUnlocked

    fun getBalance(): Int =  bookCoinInfo.balance

    fun getCurrentChapterCost(): Int{
        // Before the first unlock the first-chapter price applies. For example, with
        // firstChapterCost 0 and chapterCost 30, the result is 0 until isUnlocked becomes true,
        // and 30 after that.
        var chapterCost = if (bookCoinInfo.isUnlocked) bookCoinInfo.chapterCost else bookCoinInfo.firstChapterCost
        return chapterCost
    }

    fun isPurchased(): Boolean = bookCoinInfo.isPurchased

    fun isConsumeValid(): Boolean = bookCoinInfo.consumeStatus == "valid"

    fun isChapterUnlocked(): Boolean = BookCoinDelegate.isAutoUnlock() && BookCoinDelegate.isUnlocked()
    /**
     * The seventh day counts: 7 days since first activity still qualifies, 8 does not.
     */
    fun isNewUserNotPurchased(): Boolean = !BookCoinDelegate.isPurchased() && ActiveDayTracker.getDaysSinceFirstActive() <= 7

    fun unregisterListener(owner: Any) {
        listeners.remove(owner)
    }

    fun reset() {
        bookCoinInfo = BookCoinInfo()
        saveInfo()
        // The map is copied before the callbacks run, so a listener that unregisters inside its
        // callback does not change the map being iterated, which would throw
        // ConcurrentModificationException.
        val copyHashMap = HashMap(listeners)
        copyHashMap.values.forEach { coinActionListener ->
            coinActionListener.onProgress(0, 0)
            coinActionListener.onCoinRefresh()
        }
        copyHashMap.clear()
    }

    fun setShortAutoUnlock(shortAutoUnlock: Boolean ){
        // Returning early skips a preference write when the value is already stored.
        if (bookCoinInfo.shortAutoUnlock == shortAutoUnlock){
            return
        }
        bookCoinInfo.shortAutoUnlock = shortAutoUnlock
        saveInfo()
    }

    fun isShortAutoUnlock(): Boolean {
        return bookCoinInfo.shortAutoUnlock
    }

    fun getEpisodeCostOriginal(): Int {
        return bookCoinInfo.episodeCostOriginal
    }

    fun setShortUnlocked(isShortUnlocked: Boolean){
        if (bookCoinInfo.isShortUnlocked == isShortUnlocked){
            return
        }
        bookCoinInfo.isShortUnlocked = isShortUnlocked
        saveInfo()
    }

    fun isShortUnlocked(): Boolean {
        return bookCoinInfo.isShortUnlocked
    }

    fun isEpisodeUnlocked(): Boolean {
        return BookCoinDelegate.isShortAutoUnlock() && BookCoinDelegate.isShortUnlocked()
    }

    fun getAudioRate(): Float {
        // The rate is floored at 1.0. A stored 0.8, or the default when the field was never set,
        // becomes 1.0.
        return bookCoinInfo.audioRateD.coerceAtLeast(1.0f)
    }

    fun setOrderNum(orderNum: Int) {
        if (bookCoinInfo.orderNum == orderNum) {
            return
        }
        bookCoinInfo.orderNum = orderNum
        saveInfo()
    }

    fun getOrderNum(): Int {
        return bookCoinInfo.orderNum
    }

    fun getCurrentEpisodeCost(): Int {
        // Works like getCurrentChapterCost: firstEpisodeCost applies until isShortUnlocked is
        // true, and episodeCost applies after that.
        var chapterCost = if (bookCoinInfo.isShortUnlocked) bookCoinInfo.episodeCost else bookCoinInfo.firstEpisodeCost
        return chapterCost
    }

    fun updateEpisodeCosts(purchaseInfo: BookPurchaseInfo) {
        var modify = false
        // The purchase info's chapter prices are stored as episode prices. chapterCost becomes the
        // first-episode price and chapterCostContinue the following-episode price.
        if (bookCoinInfo.firstEpisodeCost != purchaseInfo.chapterCost) {
            bookCoinInfo.firstEpisodeCost = purchaseInfo.chapterCost
            modify = true
        }
        if (bookCoinInfo.episodeCost != purchaseInfo.chapterCostContinue) {
            bookCoinInfo.episodeCost = purchaseInfo.chapterCostContinue
            modify = true
        }
        if (bookCoinInfo.episodeCostOriginal != purchaseInfo.chapterCostOriginal) {
            bookCoinInfo.episodeCostOriginal = purchaseInfo.chapterCostOriginal
            modify = true
        }

        if (modify) {
            saveInfo()
        }
    }

    fun getUserRate(): Float {
        // A rate of zero or below falls back to 1.0.
        return if (bookCoinInfo.userRateD > 0) bookCoinInfo.userRateD else 1.0f
    }

    /**
     * 通过购买信息更新章节解锁的数据
     *
     * @param info 购买信息
     */
    fun updateFromPurchaseInfo(info: BookPurchaseInfo) {
        var modify = false
        if (bookCoinInfo.firstChapterCost != info.chapterCost) {
            bookCoinInfo.firstChapterCost = info.chapterCost
            modify = true
        }
        if (bookCoinInfo.chapterCost != info.chapterCostContinue) {
            bookCoinInfo.chapterCost = info.chapterCostContinue
            modify = true
        }
        if (bookCoinInfo.userRateD != info.userRateD) {
            bookCoinInfo.userRateD = info.userRateD
            modify = true
        }
        if (bookCoinInfo.audioRateD != info.audioRateD) {
            bookCoinInfo.audioRateD = info.audioRateD
            modify = true
        }
        // This only ever sets isPurchased; hasBuy never clears it. Because isPurchased is set
        // first, an empty status advances to "to_valid", and "invalid" does too.
        if (!isPurchased() && info.hasBuy == 1) {
            bookCoinInfo.isPurchased = true
            if (isConsumeInvalid()) {
                advanceConsumeStatus()
            }
            modify = true
        }
        if (modify) {
            saveInfo()
        }
    }

    fun setAutoUnlock(autoUnlock: Boolean) {
        if (bookCoinInfo.autoUnlock == autoUnlock) {
            return
        }
        bookCoinInfo.autoUnlock = autoUnlock
        saveInfo()
    }

    /** The balance as the shorts' unlock view reads it. */
    @get:JvmName("balanceValue")
    val balance: Int
        get() = getBalance()

    /** The cost of the next episode (the first-episode price until shorts are unlocked). */
    val episodeCost: Int
        get() = getCurrentEpisodeCost()

    // The names the audio player, the discount dialogs and the purchase retention use.
    fun getCoinBalance(): Int = getBalance()

    fun getCoinCount(): Int = getBalance()

    /**
     * These are aliases that forward to updateBalance and the listener methods under the names
     * other screens call.
     */
    fun updateCoinBalance(balance: Int, type: Int = 0) = updateBalance(balance, type)

    fun updateCoins(balance: Int, type: Int = 0) = updateBalance(balance, type)

    fun addListener(owner: Any, listener: CoinActionListener) = registerListener(owner, listener)

    fun removeListener(owner: Any) = unregisterListener(owner)

    fun registerListener(owner: Any, listener: CoinActionListener) {
        listeners[owner] = listener
    }

    fun queryBalance(callBack: (() -> Unit)? = null) {
        if (queryingBalance) {
            return
        }
        queryingBalance = true
        // The request runs through the IO/main transformer and retries with RetryWithDelay before
        // it reports an error.
        subscribeEx(BookCoinRepository().getBalance().compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))) {
            onSuccess {
                it.data?.let {
                    // The server response also carries the no-ad card expiry and the remaining VIP
                    // seconds. Those are handed to their own handlers before the balance is
                    // applied with type 0.
                    JLBillingDataHandler.getInstance().setNoAdCardsRemainExpireAt(it.noAdCardRemainExpireAt)
                    JLBillingDataHandler.getInstance().setNoAdCardsExpireIn(it.noAdCardRemainDur)
                    VipDelegate.instance.extendVipBySeconds(it.vipExpireRemain)
                    BookCoinDelegate.updateBalance(it.balance)
                    // Listeners first receive onProgress from updateBalance, if the balance
                    // changed, and then onCoinRefresh.
                    BookCoinDelegate.releaseListeners()
                }
                // The callback runs even when data is null. The flag is cleared only after the
                // callback returns.
                callBack?.invoke()
                queryingBalance = false
            }
            onError {
                // On failure the flag is cleared so a later call can query again, but the callback
                // is not invoked.
                queryingBalance = false
            }
        }
    }

    fun updateBalance(balance: Int, type: Int = 0) {
        var modify = false
        // The type codes work as follows: 1 marks a purchase, 2 a chapter unlock and 3 a short
        // unlock. Each code sets its flag only the first time. Type 5 counts as a purchase below
        // without setting isPurchased, and type 0 only updates the balance.
        if(type == 1 && !bookCoinInfo.isPurchased){
            bookCoinInfo.isPurchased = true
            modify = true
        } else if (type == 2 && !bookCoinInfo.isUnlocked) {
            bookCoinInfo.isUnlocked = true
            modify = true
        } else if (type == 3 && !bookCoinInfo.isShortUnlocked) {
            bookCoinInfo.isShortUnlocked = true
            modify = true
        }
        // Trace for a first purchase with status "": type 1 sets isPurchased, orderNum goes from 0
        // to 1, and the status advances from "" to "to_valid". A later type-2 call raises
        // consumeUnlockTimes from 0 to 1, and the status advances to "valid".
        if (type == 1 || type == 5) {
            AppStateCache.setUserHasPurchaseToday(true)
            bookCoinInfo.orderNum++
            if (isConsumeInvalid()) {
                advanceConsumeStatus()
            }
            modify = true
        } else if (type == 2 && bookCoinInfo.consumeStatus == "to_valid") {
            bookCoinInfo.consumeUnlockTimes++
            if (bookCoinInfo.consumeUnlockTimes >= 1) {
                advanceConsumeStatus()
            }
            modify = true
        }

        // If neither a flag nor the balance changed, nothing is saved and no listener is notified.
        if (!modify && bookCoinInfo.balance == balance) {
            return
        }
        bookCoinInfo.balance = balance
        saveInfo()
        val copyHashMap = HashMap(listeners)
        // Listeners get the new balance together with the type that caused it.
        copyHashMap.values.forEach { coinActionListener ->
            coinActionListener.onProgress(balance, type)
        }
        copyHashMap.clear()
    }

    /**
     * 推进消费状态："" -> to_valid/invalid，invalid -> to_valid，to_valid -> valid，valid -> invalid
     */
    fun advanceConsumeStatus() {
        // Any status string outside the four known ones is left unchanged and not saved.
        var modified = true
        when (bookCoinInfo.consumeStatus) {
            "" -> {
                if (bookCoinInfo.isPurchased) {
                    bookCoinInfo.consumeStatus = "to_valid"
                } else {
                    bookCoinInfo.consumeStatus = "invalid"
                }
                // The unlock counter restarts each time the status enters "to_valid" or "invalid".
                bookCoinInfo.consumeUnlockTimes = 0
            }
            "invalid" -> {
                bookCoinInfo.consumeStatus = "to_valid"
                bookCoinInfo.consumeUnlockTimes = 0
            }
            "to_valid" -> {
                bookCoinInfo.consumeStatus = "valid"
            }
            "valid" -> {
                // From "valid" the status goes back to "invalid", so the cycle can begin again on
                // the next purchase.
                bookCoinInfo.consumeStatus = "invalid"
            }
            else -> {
                modified = false
            }
        }
        if (modified) {
            saveInfo()
        }
    }

    fun releaseListeners() {
        // Every registered listener is notified through onCoinRefresh. The listeners map itself is
        // not changed.
        val copyHashMap = HashMap(listeners)
        copyHashMap.values.forEach { coinActionListener ->
            coinActionListener.onCoinRefresh()
        }
        copyHashMap.clear()
    }

}
