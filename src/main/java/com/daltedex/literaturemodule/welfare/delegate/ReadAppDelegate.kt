/*
 * Keeps the current read-app task in memory and answers from its installStatus, and from whether a
 * fixed package has a launch intent, whether the task is done and whether to offer its landing
 * book. getReadAppReward claims the reward through the welfare service, applies any free no-ad
 * cards to the billing handler and refreshes the welfare center. A fetching flag stops overlapping
 * claims.
 */
package com.daltedex.literaturemodule.welfare.delegate

import com.daltedex.jlpurchase.billing.JLBillingDataHandler
import com.daltedex.library.app.AppMaster
import com.daltedex.library.utils.RetryWithDelay
import com.daltedex.library.utils.rxbus.RxEventBus
import com.daltedex.library.utils.rx.LifecycleTransformers
import com.daltedex.library.utils.rx.subscribeEx
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.bean.WelfareDoTaskResult
import com.daltedex.literaturemodule.welfare.bean.WelfareReadAppLandingBook
import com.daltedex.literaturemodule.welfare.bean.WelfareReadAppTask

object ReadAppDelegate {
    /** Callers reach the object as `instance` too. */
    val instance: ReadAppDelegate get() = this

    /**
     * While true, getReadAppReward returns without calling onAction.
     */
    private var fetching = false

    private var currentTask: WelfareReadAppTask? = null

    fun setTask(task: WelfareReadAppTask?) {
        currentTask = task
    }

    /**
     * This resets currentTask. It also detaches the WelfareManager listener, but only when
     * a task is set.
     */
    fun clearTask() {
        // When a task was set, the welfare center is fetched again before the task is dropped.
        currentTask?.let {
            WelfareManager.fetchWelfareCenter()
        }
        currentTask = null
    }

    fun getTask(): WelfareReadAppTask? {
        return currentTask
    }

    fun getLandingBook(): WelfareReadAppLandingBook? {
        // With no task, currentTask?.landingBook is null as well, so a book comes back only for
        // status 100 with the package not installed.
        return if (currentTask == null || (currentTask?.installStatus == 100 && !isAppInstalled())) {
            currentTask?.landingBook
        } else {
            null
        }
    }

    fun getReadAppReward(onAction: (success: Boolean, data: WelfareDoTaskResult?) -> Unit) {
        if (fetching) return
        fetching = true
        val observable = WelfareManager.mService
            .doReadAppTask(currentTask?.gameName ?: "")
            .compose(LifecycleTransformers.ioMainTransformer())
            .retryWhen(RetryWithDelay(1, 1000))
        observable.subscribeEx {
            onSuccess {
                WelfareManager.welfareCount = it.rewardNum
                // The two card counts are summed, e.g. 2 and 3 pass 5 to applyFreeCard. A zero sum
                // skips it.
                if (it.task3Cards + it.task4Cards > 0) {
                    applyFreeCard(it.task3Cards + it.task4Cards)
                }
                onAction(true, it)
                WelfareManager.fetchWelfareCenter()
                // Cleared after onAction, so a claim started from inside onAction is ignored.
                fetching = false
            }
            onError {
                onAction(false, null)
                fetching = false
            }
        }
    }

    private fun applyFreeCard(duration: Long) {
        JLBillingDataHandler.getInstance().setNoAdCardsExpireIn(
            JLBillingDataHandler.getInstance().getNoAdCardsRemainSeconds()
                .coerceAtLeast(0L) + duration
        )
        JLBillingDataHandler.getInstance()
            .setNoAdCardsRemainExpireAt(System.currentTimeMillis() + duration)
        // Posts the refresh event so listeners on RX_REFRESH_PURCHASE can redraw.
        RxEventBus.getInstance().post("RX_REFRESH_PURCHASE", "FreeCard")
    }

    fun isAppInstalled(): Boolean {
        val packageManager = AppMaster.getInstance().mainAppContext.packageManager
        // The package counts as installed only when the package manager returns a launch intent
        // for it.
        val packageInfo = packageManager.getLaunchIntentForPackage("com.novel.fiction.read.story.book")
        return packageInfo != null
    }

    fun getReadAppTask(): WelfareReadAppTask? = getTask()

    fun isReadAppInstalled(): Boolean = isAppInstalled()

    /** The welfare tab came back: the install state may have changed, so the views redraw. */
    fun refreshTask() {
        if (currentTask != null) WelfareManager.notifyDataChanged()
    }

    fun isTaskDone(): Boolean {
        // Done at status 300, or at status 100 once the package is installed. No task gives false.
        return currentTask?.installStatus == 300 || (currentTask?.installStatus == 100 && isAppInstalled())
    }

    fun buildEventParams(): MutableMap<String, Any> {
        val params = mutableMapOf<String, Any>()
        // Type defaults to 0 with no task. Coins are reported only for type 3, and book_id only
        // for type 0, which then falls back to 0L when there is no landing book.
        params["type"] = currentTask?.getType() ?: 0
        params["coins"] = if (currentTask?.getType() == 3) (currentTask?.unRecvReward
            ?: 0) else 0
        if (params["type"] == 0) {
            params["book_id"] = currentTask?.landingBook?.bookId ?: 0L
        }
        return params
    }
}
