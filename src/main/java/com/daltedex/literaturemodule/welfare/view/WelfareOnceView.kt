/*
 * Shows a white card of one-time reward rows (login, notification permission, follow task). Each
 * row is hidden when its task data is missing or, for notification and follow, when the task no
 * longer applies. bind stores the adapter callback, runs the three row updaters, then
 * updateSpaceVisibility, which reads the visibility they set to place spacers and show or hide the
 * whole section. Clicks arrive in onClick. Login goes to the callback. Notification either opens
 * system settings, remembering pendingSource for refreshOnResume, or claims the task. Follow
 * either opens a dialog or claims through WelfareManager.doTask, then marks the task finished
 * locally and recomputes the rows.
 */
package com.daltedex.literaturemodule.welfare.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.daltedex.extensions.getActivityFromView
import com.daltedex.library.analytics.EventReporter
import com.daltedex.library.view.textview.ManropeBoldTextView
import com.daltedex.library.view.textview.ManropeSemiBoldTextView
import com.daltedex.library.utils.NotificationPermissionUtils
import com.daltedex.library.utils.ResUtils
import com.daltedex.literaturemodule.R
import com.daltedex.literaturemodule.global.base.BaseDialogFragment
import com.daltedex.literaturemodule.permission.NotificationPermission
import com.daltedex.literaturemodule.utils.DoubleClickChecker
import com.daltedex.literaturemodule.utils.ToastUtils
import com.daltedex.literaturemodule.vip.delegate.VipDelegate
import com.daltedex.literaturemodule.welfare.WelfareManager
import com.daltedex.literaturemodule.welfare.adapter.WelfareAdapter
import com.daltedex.literaturemodule.welfare.bean.WelfareErrorCode
import com.daltedex.literaturemodule.welfare.delegate.FacebookFollowDelegate
import com.daltedex.literaturemodule.welfare.dialog.FollowFBDialog
import com.dorvitec.business.wwkk

/**
 * The view is its own click listener: each action button registers `this`, and onClick tells them
 * apart by view id.
 */
class WelfareOnceView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs), View.OnClickListener {

    /**
     * This stays null until bind. Every use is a safe call, so a click before bind still reports
     * and claims but skips the callback hooks.
     */
    private var callback: WelfareAdapter.WelfareAdapterCallback? = null
    /**
     * A value of 0 means no permission request is pending. requestNotification sets it just before
     * opening settings, and refreshOnResume reads it once and resets it.
     */
    private var pendingSource: Int = 0

    init {
        // The layout is inflated into this view, so later findViewById calls search its children
        // directly.
        LayoutInflater.from(context).inflate(R.layout.view_welfare_once, this)
        setBackgroundColor(Color.WHITE)
    }

    private fun showFollowFBDialog() {
        // The cast only succeeds when the view's context is itself a FragmentActivity; for any
        // other context no dialog is shown.
        val activity = (context as? FragmentActivity) ?: return
        val fragmentManager = activity.supportFragmentManager

        // The tag guards against duplicates: while a fragment with this tag is attached, another
        // tap does not stack a second dialog.
        if (fragmentManager.findFragmentByTag("TAG_WELFARE_TAB") != null) {
            return
        } else {
            val dialog = FollowFBDialog.create()
            dialog.setDismissCallback(object : BaseDialogFragment.DismissCallback {
                override fun onDismissResult(dismissResult: Boolean) {
                    // When the dialog reports false, the follow step is marked done. The button
                    // then gets the same label updateFollowView uses for the done state, and the
                    // show events are re-sent so they report the new "Get" status.
                    if (!dismissResult) {
                        FacebookFollowDelegate.setFollowFbTaskDone(true)
                        findViewById<ManropeSemiBoldTextView>(R.id.followAction)?.setText(R.string.joy_welfare_051)
                        trackShow()
                    }
                }
            })
            dialog.show(fragmentManager, "TAG_WELFARE_TAB")
        }
    }

    /**
     * Facebook Follow任务领取
     */
    private fun doFollowTask() {
        // A missing detail or taskId ends the method silently, before onLoginRequest is called.
        val firstTaskDetail = FacebookFollowDelegate.firstTaskDetail ?: return
        firstTaskDetail.taskId?.let { taskId ->
            callback?.onLoginRequest()
            // On success, finishedNum is raised to limitNum so updateFollowView sees finishedNum
            // >= limitNum and hides the row. updateSpaceVisibility runs after it because it reads
            // that row's visibility.
            WelfareManager.doTask(taskId, successCallback = {
                callback?.onTaskComplete()
                FacebookFollowDelegate.firstTaskDetail?.let { detail ->
                    detail.finishedNum = detail.limitNum
                }
                updateFollowView()
                updateSpaceVisibility()
                ToastUtils.showWelfareRewardToast(context, it.rewardNum)
                EventReporter.reportValue("Follow_guide_coins_success", "coins", it.rewardNum)
            }, failureCallback = {
                callback?.onTaskComplete()
                when (it) {
                    // Both already-done codes are handled like a success for the UI: the row is
                    // hidden and a different toast is shown. Any other error leaves the task state
                    // untouched, so the row stays and can be tapped again.
                    WelfareErrorCode.ALREADY_DONE, WelfareErrorCode.REWARD_DONE -> {
                        FacebookFollowDelegate.firstTaskDetail?.let { detail ->
                            detail.finishedNum = detail.limitNum
                        }
                        updateFollowView()
                        updateSpaceVisibility()
                        ToastUtils.showStyledToast(
                            context,
                            ResUtils.getString2(R.string.joy_welfare_132)
                        )
                    }
                    else -> {
                        ToastUtils.showStyledToast(
                            context,
                            ResUtils.getString2(R.string.joy_welfare_032)
                        )
                    }
                }
            })
        }
    }

    /**
     * The row is hidden when there is no detail or the task is used up; for example finishedNum 1
     * with limitNum 1 gives GONE. Otherwise the reward and the done/not-done label are refreshed,
     * and the click listener is re-attached on every call.
     */
    private fun updateFollowView() {
        val firstTaskDetail = FacebookFollowDelegate.firstTaskDetail
        if (firstTaskDetail == null || firstTaskDetail.finishedNum >= firstTaskDetail.limitNum) {
            findViewById<ConstraintLayout>(R.id.followContainer).visibility = View.GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.followContainer).visibility = View.VISIBLE
        findViewById<ManropeBoldTextView>(R.id.followReward).text = "+" + firstTaskDetail.rewardNum
        if (FacebookFollowDelegate.isFollowFbTaskDone) {
            findViewById<ManropeSemiBoldTextView>(R.id.followAction).setText(R.string.joy_welfare_051)
        } else {
            findViewById<ManropeSemiBoldTextView>(R.id.followAction).setText(R.string.joy_welfare_129)
        }
        findViewById<ManropeSemiBoldTextView>(R.id.followAction).setOnClickListener(this)
    }

    private fun updateLoginView() {
        // With no login task, the run block hides the row and returns from the whole method.
        val loginTask = WelfareManager.getLoginTask() ?: run {
            findViewById<ConstraintLayout>(R.id.loginContainer).visibility = View.GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.loginContainer).visibility = View.VISIBLE
        // If the login task has no inner tasks, the container stays visible but its reward text
        // and click listener are not set.
        val task = loginTask.tasks?.firstOrNull() ?: return
        findViewById<ManropeBoldTextView>(R.id.loginReward).text = "+" + task.rewardNum
        findViewById<ManropeSemiBoldTextView>(R.id.loginAction).setOnClickListener(this)
    }

    private fun updateNotificationView() {
        // The row is hidden when there is no detail or notifications are already enabled. After
        // the user grants permission in settings, the next refresh removes it.
        val notificationDetail = WelfareManager.getNotificationDetail()
        if (notificationDetail == null || NotificationPermissionUtils.isNotificationEnabled(
                wwkk.getAppContext()
            )
        ) {
            findViewById<ConstraintLayout>(R.id.ntfContainer)?.visibility = View.GONE
            return
        }
        findViewById<ConstraintLayout>(R.id.ntfContainer)?.visibility = View.VISIBLE
        findViewById<ManropeBoldTextView>(R.id.ntfReward)?.text = "+" + notificationDetail.rewardNum
        findViewById<ManropeSemiBoldTextView>(R.id.ntfAction).setOnClickListener(this)
    }

    /**
     * This reads the visibility left by the three update methods, so it must run after them. For
     * example, with login and follow visible and notification gone, loginSpace is shown and
     * ntfSpace is hidden.
     */
    private fun updateSpaceVisibility() {

        val loginVisible =
            findViewById<ConstraintLayout>(R.id.loginContainer).visibility == View.VISIBLE
        val ntfVisible = findViewById<ConstraintLayout>(R.id.ntfContainer).visibility == View.VISIBLE
        val followVisible =
            findViewById<ConstraintLayout>(R.id.followContainer).visibility == View.VISIBLE

        // login space
        if (loginVisible && (ntfVisible || followVisible)) {
            findViewById<View>(R.id.loginSpace).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.loginSpace).visibility = View.GONE
        }
        // notification space
        if (ntfVisible && followVisible) {
            findViewById<View>(R.id.ntfSpace).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.ntfSpace).visibility = View.GONE
        }

        // Whether the whole section shows comes from task data through isOnceVisible, not from the
        // row visibilities read above.
        if (isOnceVisible()) {
            findViewById<ConstraintLayout>(R.id.onceContainer).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.onceContainer).visibility = View.GONE
        }
    }

    override fun onClick(v: View?) {
        // Taps on the same view within 600 ms are dropped, which keeps a task from being claimed
        // twice.
        if (DoubleClickChecker.isDoubleClick(600, v)) {
            return
        }
        when (v?.id) {
            R.id.loginAction -> {
                EventReporter.reportPath(
                    "rewards_login_task",
                    mapOf(
                        "status" to "click",
                        "member" to VipDelegate.getVipStatus(),
                        "member_coins" to VipDelegate.getVipBookCoinsCount()
                    )
                )
                // A login tap only reports and hands off to the callback; no task is claimed here.
                callback?.onRewardRefresh()
            }
            R.id.ntfAction -> {
                EventReporter.reportPath(
                    "notification_click", mapOf(
                        "source" to 6, "action" to 1
                    )
                )
                // Source 6 matches the source value sent in the notification click, show and
                // success events.
                requestNotification(6)
            }

            R.id.followAction -> {
                // Until the follow step is marked done, a tap opens the dialog; after that, taps
                // claim the reward.
                if (FacebookFollowDelegate.isFollowFbTaskDone) {
                    doFollowTask()
                } else {
                    showFollowFBDialog()
                }
                val buttonText =
                    if (FacebookFollowDelegate.isFollowFbTaskDone) "Get" else "Go"
                EventReporter.reportValue(
                    "Follow_guide_entrance_click",
                    "action",
                    buttonText
                )
            }
        }
    }

    /**
     * The checks run in order. An unfinished follow task returns true. A missing module or empty
     * task list returns false. If there is exactly one task and a notification task exists, the
     * result is true only when notifications are off. Anything else returns true. For example, one
     * task, a notification task present and notifications enabled gives false.
     */
    private fun isOnceVisible(): Boolean {

        if (FacebookFollowDelegate.hasUnfinishedFollowTask()) {
            return true
        }

        val module = WelfareManager.getSpecialBenefitsModule() ?: return false
        val tasks = module.tasks
        if (tasks.isNullOrEmpty()) {
            return false
        }
        if (tasks.size == 1) {

            val notificationTask = WelfareManager.getNotificationTask()
            if (notificationTask != null) {
                return !NotificationPermissionUtils.isNotificationEnabled(
                    wwkk.getAppContext()
                )
            }
        }
        return true
    }

    /**
     * This is the entry point for filling the card. The updaters must run before
     * updateSpaceVisibility.
     */
    fun bind(callback: WelfareAdapter.WelfareAdapterCallback) {
        this.callback = callback
        updateLoginView()
        updateNotificationView()
        updateFollowView()
        updateSpaceVisibility()
    }

    /**
     * Show events are sent only for rows that are visible right now, so this is meaningful only
     * after bind has set visibility.
     */
    fun trackShow() {
        if (findViewById<ConstraintLayout>(R.id.loginContainer).visibility == View.VISIBLE) {
            EventReporter.reportPath(
                "rewards_login_task",
                mapOf(
                    "status" to "show",
                    "member" to VipDelegate.getVipStatus(),
                    "member_coins" to VipDelegate.getVipBookCoinsCount()
                )
            )
        }
        if (findViewById<ConstraintLayout>(R.id.ntfContainer)?.visibility == View.VISIBLE) {
            EventReporter.reportValue("notification_show", "source", 6)
        }
        if (findViewById<ConstraintLayout>(R.id.followContainer).visibility == View.VISIBLE) {
            val buttonText =
                if (FacebookFollowDelegate.isFollowFbTaskDone) "Get" else "Go"
            EventReporter.reportValue(
                "Follow_guide_entrance_show",
                "status",
                buttonText
            )
        }
    }

    /**
     * 请求通知权限
     */
    fun requestNotification(source: Int) {
        // When notifications are off, settings are opened and the source is remembered; the claim
        // waits for refreshOnResume to find them enabled. When they are already on, the task is
        // claimed at once. With no activity, nothing happens and pendingSource is unchanged.
        if (!NotificationPermissionUtils.isNotificationEnabled(
                wwkk.getAppContext()
            )
        ) {
            val activity = getActivityFromView()
            activity?.let {
                pendingSource = source
                NotificationPermission.openNotificationSettings(it)
            }
        } else {
            claimNotificationTask()
        }
    }

    /**
     * onLoginRequest is paired with onTaskComplete, which runs in both doTask callbacks.
     */
    private fun claimNotificationTask() {
        callback?.onLoginRequest()
        val notificationDetail = WelfareManager.getNotificationDetail() ?: return
        notificationDetail.taskId?.let { taskId ->
            WelfareManager.doTask(taskId, successCallback = {
                callback?.onTaskComplete()
                updateNotificationView()
                updateSpaceVisibility()
                ToastUtils.showWelfareRewardToast(context, it.rewardNum)
            }, failureCallback = {
                callback?.onTaskComplete()
                when (it) {
                    // For already-done codes the rows are recomputed and the detail's finishedNum
                    // is set to its limitNum locally.
                    WelfareErrorCode.ALREADY_DONE, WelfareErrorCode.REWARD_DONE -> {
                        updateNotificationView()
                        updateSpaceVisibility()
                        WelfareManager.getNotificationDetail()?.finishedNum =
                            WelfareManager.getNotificationDetail()?.limitNum ?: 1
                        ToastUtils.showStyledToast(
                            context,
                            ResUtils.getString2(R.string.joy_welfare_036)
                        )
                    }
                    else -> {
                        ToastUtils.showStyledToast(
                            context,
                            ResUtils.getString2(R.string.joy_welfare_032)
                        )
                    }
                }
            })
        }
    }

    /**
     * Call this on resume, since the permission may have changed in settings. For example,
     * requestNotification(6) opens settings and the user enables notifications; on return,
     * "notification_success" is reported with source 6 and the task is claimed. pendingSource is
     * reset either way, so one return from settings uses it up.
     */
    fun refreshOnResume() {
        updateNotificationView()
        updateSpaceVisibility()
        if (pendingSource > 0) {
            if (NotificationPermissionUtils.isNotificationEnabled(wwkk.getAppContext())) {
                EventReporter.reportValue("notification_success", "source", pendingSource)
                claimNotificationTask()
            }
            pendingSource = 0
        }
    }
}
