/*
 * Decides when a queued dialog may appear and which one, keeping its timing state in this
 * singleton. Each entry point passes a location bit and tabs to findQueue, and the private
 * showDialog extension shows the chosen entry under one fragment tag. suspended blocks
 * showNextDialog until resume. lastShowTime gates the resume and tab-change paths, and
 * showInterval counts down showNextDialog calls. pendingExit lets the next resume fall back to the
 * coin request.
 */
package com.daltedex.literaturemodule.dialog

import android.os.SystemClock
import androidx.fragment.app.FragmentActivity
import com.daltedex.library.analytics.EventReporter
import com.daltedex.literaturemodule.coin.BookCoinFirstV2Dialog
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.welfare.WelfareManager

object DialogQueueManager {
    private var lastShowTime = 0L
    private var suspended = false
    private var pendingExit = false

    /**
     * Passes at once when suspended is set; otherwise setShowInterval must have run at least 10
     * 000 ms earlier (set at 5 000, checked at 16 000), and then suspended is set so later calls
     * skip the time check.
     */
    private fun isReadyToShow(): Boolean {
        if (suspended) return true

        val current = SystemClock.elapsedRealtime()
        if (lastShowTime <= 0 || current - lastShowTime < 10 * 1000) {
            return false
        }
        suspended = true
        return true
    }

    private var showInterval = 1

    /**
     * Restarts the 10 second wait and sets how many [showNextDialog] calls pass before one may show a dialog
     */
    fun setShowInterval(interval: Int) {
        lastShowTime = SystemClock.elapsedRealtime()
        showInterval = interval
    }

    fun resume() {
        suspended = false
    }

    fun suspend() {
        suspended = true
    }

    fun showHomeTabDialog(activity: FragmentActivity) {
        val queue = findQueue(8, DialogFlags.anyFlag, DialogFlags.anyFlag)
        queue?.showDialog(activity, 8, DialogFlags.anyFlag, null)
    }

    private fun showCoinDialog(activity: FragmentActivity) {
        val queue = findQueue(64, DialogFlags.anyFlag, DialogFlags.anyFlag)
        queue?.showDialog(activity, 64, DialogFlags.anyFlag, null)
    }

    fun showNextDialog(
        activity: FragmentActivity,
        homeTab: Int,
        onDismissAction: BaseDialogFragment.DismissCallback
    ) {
        if (suspended) return
        // With an interval of 2, the first call drops it to 1 and returns, and the second reaches
        // 0 and tries a dialog.
        --showInterval
        if (showInterval != 0) return

        // Set before the lookup, so no later call here runs until resume(), even when no entry
        // qualifies.
        suspended = true
        val queue = findQueue(1, homeTab, DialogFlags.anyFlag)
        val dialog = queue?.showDialog(activity, 1, homeTab, null)
        dialog?.setDismissCallback(onDismissAction)
        // The cold-start event is recorded once, on the first call that gets this far.
        if (isColdStart) {
            EventReporter.recordUsage("path_cold_start")
            isColdStart = false
        }
    }

    private var isColdStart = true

    fun showOnResume(activity: FragmentActivity, homeTab: Int) {
        if (!isReadyToShow()) return

        var queue = findQueue(2, homeTab, DialogFlags.anyFlag)
        if (queue != null) {
            queue.showDialog(activity, 2, homeTab, null)
        } else if (pendingExit) {
            showCoinDialog(activity)
        }
        pendingExit = false
    }

    fun showOnTabChange(activity: FragmentActivity, from: Int, to: Int) {
        if (!isReadyToShow()) return
        if (from == to) return

        // Both tabs go to findQueue, so a tab-bound entry can match the old or the new tab, while
        // showDialog gets the old one.
        val queue = findQueue(4, from, to)
        queue?.showDialog(activity, 4, from, null)
    }

    fun showExitDialog(
        activity: FragmentActivity,
        onDismissAction: BaseDialogFragment.DismissCallback
    ): Boolean {
        pendingExit = true // show dialog on resume
        val queue = findQueue(16, DialogFlags.anyFlag, DialogFlags.anyFlag)
        // True only when a dialog was shown; the dismiss callback is attached only then.
        return queue?.showDialog(activity, 16, DialogFlags.anyFlag, null)?.apply {
            setDismissCallback(onDismissAction)
        } != null
    }

    /**
     * A screen is closing: the queued exit dialog shows first, if one qualifies, and
     * [onDismissAction] runs when it is dismissed. False when none showed.
     */
    fun showPending(activity: FragmentActivity, onDismissAction: BaseDialogFragment.DismissCallback): Boolean =
        showExitDialog(activity, onDismissAction)

    /** A screen that hosts queued dialogs came up: the queue may show again. */
    fun register(activity: FragmentActivity) = resume()

    fun showHeyBeautyDialog(activity: FragmentActivity) {
        val queue = findQueue(128, DialogFlags.anyFlag, DialogFlags.anyFlag)
        queue?.showDialog(activity, 128, DialogFlags.anyFlag, null)
    }

    fun showReaderPay(activity: FragmentActivity, closeCallback: (() -> Unit)?) {
        val queue = findQueue(32, DialogFlags.anyFlag, DialogFlags.anyFlag)
        if (queue != null) {
            // closeCallback runs at once when no dialog could be shown, so the caller is not left
            // waiting.
            if (queue.showDialog(activity, 32, DialogFlags.anyFlag) { closeCallback?.invoke() } == null) {
                closeCallback?.invoke()
            }
        } else {
            closeCallback?.invoke()
        }
    }

    // First entry whose location matches, whose tab fits for low-priority locations and whose checks pass
    private fun findQueue(location: Int, homeTab: Int, homeTab1: Int): DialogQueue? {
        return DialogQueue.values().find {
            // Tabs are compared only for locations 1, 2 and 4; findQueue(8, …) ignores tabs
            // entirely.
            DialogFlags.hasFlag(it.location, location) &&
                (!DialogFlags.isLowPriority(location) ||
                    it.homeTab == DialogFlags.anyFlag ||
                    it.homeTab == homeTab || it.homeTab == homeTab1) &&
                it.impl.shouldShow(location, homeTab, homeTab1)
        }
    }

    private fun DialogQueue.showDialog(
        activity: FragmentActivity,
        location: Int,
        homeTab: Int,
        onClose: (() -> Unit)?
    ): BaseDialogFragment? {
        val fm = activity.supportFragmentManager
        // Nothing shows while a queued, welfare-tab or coin-pay fragment is added, so one queued
        // dialog blocks the next until it is removed.
        if (!DialogFlags.isQueueAvailable(fm)) return null

        val lowPriority = DialogFlags.isLowPriority(location)

        // On tab 5 nothing is shown while today's sign-in is still pending
        if (lowPriority && homeTab == 5) {
            val todaySignIn = WelfareManager.getTodaySignIn()
            // Only an explicit hasSignIn of 0 blocks; a null sign-in record lets the dialog show.
            if (todaySignIn?.hasSignIn == 0) {
                return null
            }
        }

        // The source depends on the entry and on priority: EXPANSION_CARD gets "POPUP" at location
        // 1 and "READER" at 8.
        val from = when (this) {
            DialogQueue.PURCHASE_FIRST, DialogQueue.FREE_CARD -> if (lowPriority) {
                BookCoinFirstV2Dialog.getSource(homeTab)
            } else {
                "reader"
            }
            DialogQueue.EXPANSION_CARD, DialogQueue.READING_GIFT -> if (lowPriority) "POPUP" else "READER"

            DialogQueue.GP_RATE -> if (location == 64) "1" else "2"

            else -> ""
        }

        val dialog = impl.createDialog(from, onClose)
        dialog.show(fm, "TAG_DIALOG_QUEUE")
        return dialog
    }
}
