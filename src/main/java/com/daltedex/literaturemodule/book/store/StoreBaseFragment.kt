/*
 * Shows a once-per-day rebuy coupon push and an unlock-ticket entrance on store pages, and reports
 * the entrance's show and click events. onResume makes the first push check and sets pushShown;
 * after that, visibility changes drive both the push and the ticket entrance. refreshUnlockTickets
 * fills the entrance inside getTicketContainer() and may start a one-second countdown job, which
 * is replaced on each refresh and cancelled in onDestroyView. The ticket state from the last
 * refresh is kept so that clicks report the same values.
 */
package com.daltedex.literaturemodule.book.store

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.daltedex.extensions.FlowScope
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.base.contract.MvpLifecycle
import com.daltedex.library.ezalter.EzUtil
import com.daltedex.library.mvp.fragment.BaseMvpFragment
import com.daltedex.library.utils.AppStateCache
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.coin.delegate.CouponDelegate
import com.daltedex.literaturemodule.coin.view.ReBuyCouponPushView
import com.daltedex.literaturemodule.ticket.UnlockTicketDelegate
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketDialog
import com.daltedex.literaturemodule.ticket.dialog.UnlockTicketUseDialog
import com.daltedex.literaturemodule.utils.DateTimeUtils
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.welfare.bean.WelfareCouponEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import kotlin.math.ceil

/**
 * 书城基类，负责复购券推送和解锁券入口
 */
abstract class StoreBaseFragment<P : MvpLifecycle> : BaseMvpFragment<P>() {
    /**
     * The push view currently shown or waiting to show; while it is non-null, showCouponPush does
     * nothing, and dismissAction sets it back to null.
     */
    private var pushView: ReBuyCouponPushView? = null
    /**
     * Becomes true after the first visible updatePushView; from then on onVisibilityChanged, not
     * onResume, handles the push.
     */
    private var pushShown = false
    /**
     * The running countdown, if any; it is always cancelled before a new refresh so that two
     * timers never write the same TextView.
     */
    private var refreshJob: Job? = null
    /**
     * The (count, days, status) from the last refresh; onUnlockTicketClick reports it again.
     */
    private var ticketState = Triple(0, 0, 0)

    private val dismissAction = {
        pushView = null
    }

    /**
     * Must hold a cl_ticket_entrance view for the ticket entrance, and also acts as the parent for
     * the push view; returning null disables both.
     */
    abstract fun getTicketContainer(): ViewGroup?

    /** The home tab asks the store to reload its content (e.g. when the tab is tapped again). */
    open fun refreshContent() {}

    /** Sets up the page's adapter once the view exists, before the page loads. */
    open fun initAdapter() {}

    /** Whether the page may load more on its own; the channel pages pass it on. */
    open fun setAutoLoadEnabled(enabled: Boolean) {}

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initAdapter()
    }

    //本页面是否为APP启动的Tab
    private val isLauncherTab : Boolean by lazy {
         // A missing bundle or key counts as not the launcher tab.
         arguments?.getBoolean("IS_LAUNCHER_TAB") ?: false
    }

    private fun isLauncherTabEnabled(): Boolean {
        return isLauncherTab
    }

    private fun showCouponPush() {
        if (pushView != null) return
        AppStateCache.refreshDayIfNew()
        // The push appears at most once while this cache flag is set; the flag is set only after a
        // coupon was actually found.
        if (AppStateCache.isReBuyCouponPushShow()) return
        val coupon = CouponDelegate.getReBuyCoupon()
        if (coupon != null) {
            showPushView(coupon)
            AppStateCache.setReBuyCouponPushShow(true)
        }
    }

    private fun onUnlockTicketClick() {
        val ticket = UnlockTicketDelegate.getWelfareTicketEntity()
        // A claimable ticket is claimed here; otherwise the tap opens the use dialog or the tips
        // dialog, depending on the EzUtil switch.
        if (ticket != null && ticket.canGet()) {
            UnlockTicketDelegate.trackEntranceClick("discover", "get")
            UnlockTicketDelegate.doUnlockTicket {
                if (it) {
                    (context as? FragmentActivity)?.let { activity ->
                        UnlockTicketDialog.show(activity.supportFragmentManager, "discover")
                    }
                    // Redraws the entrance so it shows the new ticket count.
                    refreshUnlockTickets()
                } else {
                    context?.let { ToastUtils.showStyledToast(it, ResUtils.getString2(R.string.joy_coin_007)) }
                }
            }
        } else {
            if (EzUtil.isUnlockTicketExp) {
                (context as? FragmentActivity)?.let {
                    UnlockTicketUseDialog.show(it.supportFragmentManager, "discover")
                }
            } else {
                UnlockTicketDelegate.showTipsDialog(
                    activity,
                    "discover"
                )
            }
        }
        // Sent for every tap, whichever branch ran, using the state from the last refresh.
        reportTicketEntrance(ticketState.first, ticketState.second, ticketState.third, "click")
    }

    private fun updatePushView() {
        if (isFragmentVisible()) {
            // On the launcher tab, the first visible update only sets pushShown, so the push waits
            // for a later visibility change; on other tabs it is shown at once.
            if (isLauncherTabEnabled() && pushShown || (!isLauncherTabEnabled())) {
                showCouponPush()
            }
            pushShown = true
        } else {
            // When the page is hidden, the push is taken off the screen.
            pushView?.detachAndReset()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        super.onVisibilityChanged(visible)
        if (pushShown) {
            updatePushView()
        }
        refreshUnlockTickets()
    }

    fun refreshUnlockTickets() {
        // The old countdown is cancelled before the visibility check, so a hidden page leaves no
        // timer running.
        refreshJob?.cancel()
        refreshJob = null
        if (!isFragmentVisible()) {
            return
        }
        val container = getTicketContainer() ?: return

        val availableTicket = UnlockTicketDelegate.getAvailableTicket()
        val ticketEntrance: ViewGroup? = container.findViewById(R.id.cl_ticket_entrance)

        if (availableTicket == null) {
            ticketEntrance?.visibility = View.GONE
            return
        }

        val ticketNum = availableTicket.first
        // availableTicket is a (count, seconds left) pair.
        ticketEntrance?.findViewById<TextView>(R.id.tv_ticket_num)?.text = "x$ticketNum"
        val tvValid = ticketEntrance?.findViewById<TextView>(R.id.tv_ticket_valid)
        val expireTime = availableTicket.second
        var status = 1
        var expireDay = 1
        // -100 表示永久有效
        if (expireTime == -100L) {
            tvValid?.text = ResUtils.getString2(R.string.joy_unlock_ticket_025)
            // Status 0 means permanent and 1 means timed; expireDay stays 1 unless the days branch
            // sets it.
            status = 0
            UnlockTicketDelegate.trackEntranceShow("discover")
        } else {
            val expireSec = expireTime.coerceAtLeast(0)
            if (expireSec > 86400L) {
                //如果过期时间大于 1 天，直接显示天数
                expireDay = ceil(expireSec.toDouble() / 86400L).toInt()
                tvValid?.text = ResUtils.formatString(R.string.joy_unlock_ticket_020, expireDay)
            } else {
                //如果小于一天，则显示倒计时
                tvValid?.text = DateTimeUtils.formatClock(expireSec)
                // Counts down to and including zero. With expireSec = 3 the flow emits 3, 2, 1, 0,
                // one second apart, and then completes.
                refreshJob = flow {
                    var seconds = expireSec
                    while (seconds >= 0) {
                        emit(seconds)
                        delay(1000)
                        seconds--
                    }
                }.flowOn(Dispatchers.Default)
                    .onCompletion {
                        // Only a countdown that ran to its end hides the entrance; a cancelled
                        // one, from a refresh or from onDestroyView, leaves the view alone.
                        if (it !is CancellationException) {
                            refreshJob?.cancel()
                            refreshJob = null
                            ticketEntrance?.visibility = View.GONE
                        }
                    }.onEach {
                        tvValid?.text = DateTimeUtils.formatClock(it.coerceAtLeast(0))
                    }.flowOn(Dispatchers.Main)
                    .launchIn(FlowScope(this, Lifecycle.Event.ON_DESTROY))
            }
        }
        ticketEntrance?.visibility = View.VISIBLE
        ticketEntrance?.setOnClickListener {
            onUnlockTicketClick()
        }
        // Saved after the view is updated so a later click reports this same snapshot.
        ticketState = Triple(ticketNum, expireDay, status)
        reportTicketEntrance(ticketNum, expireDay, status, "show")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        pushView?.detachAndReset()
        refreshJob?.cancel()
        refreshJob = null
    }

    override fun onResume() {
        super.onResume()
        if (!pushShown) {
            updatePushView()
        }
    }

    private fun showPushView(coupon: WelfareCouponEntity) {
        val activity = activity ?: return
        // The dismiss action clears pushView, which lets a later showCouponPush create a new push.
        pushView = ReBuyCouponPushView(activity).apply {
            setDismissAction(dismissAction)
        }
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Suspends once so the container is looked up after the current main-thread work.
            // pushView is already set, so calls made in the meantime return early.
            delay(0)
            val container = getTicketContainer() ?: run {
                // Clears the reservation when there is nowhere to attach, so a later try can still
                // show the push.
                pushView = null
                return@launch
            }
            pushView?.show(container, coupon, "discover")
        }
    }

    private fun reportTicketEntrance(
        ticket: Int,
        expireDay: Int,
        status: Int,
        action: String
    ) {
        EventReporter.reportPath(
            "unlock_ticket_discover_entrance",
            mapOf("num2" to ticket, "day" to expireDay, "status" to status, "action" to action)
        )
    }

    companion object {
        //一次性标记，读取后自动清除
        private var isPending: Boolean = false

        fun consumePending(): Boolean {
            // Reading clears the flag, so only the first caller after markPending gets true.
            val result = isPending
            isPending = false
            return result
        }

        /** The pending mark read as "skip the next refresh" (and cleared). */
        fun isSkipRefresh(): Boolean = consumePending()

        fun markPending() {
            isPending = true
        }
    }
}
